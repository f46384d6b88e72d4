/*
 * Records when a JFR recording started and how long it ran, read from the recordingStart and
 * recordingDuration fields of one event.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.time.Duration;
import java.time.Instant;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 *     JFR录制信息DTO
 * </p>
 */
@Slf4j
@EqualsAndHashCode(callSuper = true)
@Data
public class RecordingInfo extends BasicDto implements PersistentHelper {

    private static final long serialVersionUID = -4084035905808950214L;

    /**
     * JFR录制事件开始时间
     */
    private long recordingStartTime;

    /**
     * JFR录制持续的时间
     */
    private long recordingDuration;

    public RecordingInfo(RecordedEvent event) {
        Duration duration = event.getDuration("recordingDuration");
        Instant instant = event.getInstant("recordingStart");
        // getSeconds drops the fraction, so a 90.7 second recording is stored as 90; the start
        // time, by contrast, is kept in epoch milliseconds.
        this.recordingDuration = duration.getSeconds();
        this.recordingStartTime = instant.toEpochMilli();
    }
}
