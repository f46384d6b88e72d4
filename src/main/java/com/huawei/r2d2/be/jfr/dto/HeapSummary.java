/*
 * Copies a heap-summary JFR event's usage figures and gcId into plain fields, including committed
 * and reserved sizes from its nested heapSpace record.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;

import lombok.Data;

/**
 * HeapSummary
 */
@Data
public class HeapSummary {
    private long committedSize;
    private long reservedSize;
    private long heapUsed;
    private String startTime;
    private String when;
    private int gcId;

    /**
     * Constructor
     * @param event 结构化事件
     */
    public HeapSummary(RecordedEvent event) {
        RecordedObject heapSpace = (RecordedObject) event.getValue("heapSpace");
        startTime = event.getStartTime().toString();
        when = event.getString("when");
        // getValue returns Object, so the cast and unboxing need the stored value to be a Long,
        // whereas getLong would also accept smaller integer types.
        committedSize = (Long) heapSpace.getValue("committedSize");
        reservedSize = (Long) heapSpace.getValue("reservedSize");
        heapUsed = event.getLong("heapUsed");
        gcId = event.getInt("gcId");
    }
}
