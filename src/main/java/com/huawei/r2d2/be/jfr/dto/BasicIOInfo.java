package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.jfr.util.IoType;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * 监控信息基础类
 */
@Data
public class BasicIOInfo {
    private static final int KB_TO_BYTE = 1024;
    private long startTime;

    @JsonIgnore
    private long duration;

    @JsonIgnore
    private String thread;

    private double speed;

    @JsonIgnore
    private long eventBytes;

    @JsonIgnore
    private IoType type;

    @JsonIgnore
    private long startTimeInSecond;

    /**
     * 监控信息基础信息 <br>
     * 基础信息通过RecordedEvent提取而来 <p>
     * IO信息构造函数只用于分析FileIOEvent and SocketIOEvent
     * 
     * @param event 事件对象
     */
    public BasicIOInfo(final RecordedEvent event) {
        this.startTime = event.getStartTime().toEpochMilli();
        this.duration = event.getDuration().toNanos();
        this.thread = event.getThread().getJavaName();
        String eventType = event.getEventType().getName();
        // Every type other than the two read events is treated as a write and reads bytesWritten;
        // jdk.FileForce has no byte count and counts as a write of 0 bytes.
        switch (eventType) {
            case "jdk.FileRead":
            case "jdk.SocketRead":
                this.eventBytes = event.getLong("bytesRead");
                this.type = IoType.READ;
                break;
            default:
                this.eventBytes = event.hasField("bytesWritten") ? event.getLong("bytesWritten") : 0;
                this.type = IoType.WRITE;
        }
        // Rejected before the division below, which would otherwise divide by zero.
        if (this.duration == 0) {
            throw new IllegalStateException("duration mustn't be equal to 0");
        }
        // Speed in KB/s is bytes * 1e9 / 1024 / ns. For example, 2048 bytes in 1,000,000 ns gives
        // 2000.
        this.speed = this.eventBytes * 1000000000.0 / KB_TO_BYTE / this.duration;
        this.startTimeInSecond = event.getStartTime().getEpochSecond();
    }
}
