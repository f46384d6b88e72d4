/*
 * Holds one JFR thread dump: the event start time in epoch milliseconds, a JVM id and the dump
 * text.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 *     JFR线程转储原始数据DTO
 * </p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class RawThreadDump extends BasicDto {
    /**
     * jfr事件的开始时间
     */
    private long startTime;

    /**
     * JVM ID（唯一标识）
     */
    private String jvmId;

    /**
     * 转储内容
     */
    private String content;
    /**
     * Takes the start time and the "result" string from the event; the JVM id is not read from the
     * event and can be set later through the generated setter.
     */
    public RawThreadDump(RecordedEvent event) {
        this(event.getStartTime().toEpochMilli(), "", event.getString("result"));
    }

    public RawThreadDump(long startTime, String jvmId, String content) {
        this.startTime = startTime;
        this.jvmId = jvmId;
        this.content = content;
    }
}
