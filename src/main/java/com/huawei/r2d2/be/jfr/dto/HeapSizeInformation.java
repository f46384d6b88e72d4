/*
 * Flattens a heap-size JFR event into a DTO: scalar fields come from the event itself, and the
 * committed and reserved sizes come from its nested heapSpace object. The start time is kept
 * twice, as an ISO-8601 string for JSON and as an Instant that, like gcId, is left out of JSON;
 * equality also covers BasicDto's fields.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * HeapSizeInformation
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HeapSizeInformation extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = -495792169848210821L;
    /**
     * 提交的大小
     */
    private long committedSize;

    /**
     * 保留的大小
     */
    private long reservedSize;

    /**
     * 堆大小
     */
    private long heapUsed;

    /**
     * 开始时间
     */
    private String startTime;

    /**
     * 指示GC事件发生的位置
     */
    private String when;

    /**
     * GC的id
     */
    @JsonIgnore
    private int gcId;

    @JsonIgnore
    private Instant start;

    /**
     * Constructor
     * @param event 结构化事件
     */
    public HeapSizeInformation(RecordedEvent event) {
        startTime = event.getStartTime().toString();
        when = event.getString("when");
        heapUsed = event.getLong("heapUsed");
        // heapSpace is a nested record, so getValue returns it as a RecordedObject whose own
        // fields are read next.
        RecordedObject heapSpace = (RecordedObject) event.getValue("heapSpace");
        committedSize = heapSpace.getLong("committedSize");
        reservedSize = heapSpace.getLong("reservedSize");
        gcId = event.getInt("gcId");
        start = event.getStartTime();
    }
}
