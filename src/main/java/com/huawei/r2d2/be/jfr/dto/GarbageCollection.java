/*
 * Maps one jdk.GarbageCollection JFR event into a flat value object: the event constructor copies
 * the start time as epoch milliseconds and each duration as nanoseconds, while the gcId
 * constructor builds an instance that carries only the id. Lombok generates the accessors, and
 * equality also compares the inherited BasicDto state.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 对应events列表中的 name: jdk.GarbageCollection
 **/
@Data
@EqualsAndHashCode(callSuper = true)
public class GarbageCollection extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 5525306587149271271L;
    private long startTime;
    private int gcId;
    private String name;
    private String cause;
    private long duration;
    private long sumOfPauses;
    private long longestPause;
    private long beforeGcHeap;
    private long afterGcHeap;

    public GarbageCollection(RecordedEvent event) {
        startTime = event.getStartTime().toEpochMilli();
        duration = event.getDuration("duration").toNanos();
        gcId = event.getInt("gcId");
        name = event.getString("name");
        sumOfPauses = event.getDuration("sumOfPauses").toNanos();
        longestPause = event.getDuration("longestPause").toNanos();
        cause = event.getString("cause");
    }

    /**
     * Unboxing a null gcId throws NullPointerException here.
     */
    public GarbageCollection(Integer gcId) {
        this.gcId = gcId;
    }

}
