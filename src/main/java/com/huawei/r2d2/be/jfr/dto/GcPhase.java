/*
 * Records one GC phase event: its GC id, name, start time in epoch milliseconds, duration in
 * nanoseconds and a level. The four factories differ only in the GcPhaseLevel they pass, so the
 * caller picks the level by picking the factory.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.jfr.util.GcPhaseLevel;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * GC Phase 相关性能数据
 **/
@Data
public class GcPhase implements PersistentHelper {
    private static final long serialVersionUID = 7791826903817066309L;
    private long starTime;
    private int gcId;
    private long duration;
    private String name;
    private GcPhaseLevel level;

    public GcPhase(RecordedEvent event, GcPhaseLevel level) {
        starTime = event.getStartTime().toEpochMilli();
        gcId = event.getInt("gcId");
        name = event.getString("name");
        // The no-argument getDuration() gives the span between the event's start and end times,
        // not a named event field.
        duration = event.getDuration().toNanos();
        this.level = level;
    }

    public static GcPhase level1(RecordedEvent event) {
        return new GcPhase(event, GcPhaseLevel.LEVEL_I);
    }

    public static GcPhase level2(RecordedEvent event) {
        return new GcPhase(event, GcPhaseLevel.LEVEL_II);
    }

    public static GcPhase level3(RecordedEvent event) {
        return new GcPhase(event, GcPhaseLevel.LEVEL_III);
    }

    public static GcPhase level4(RecordedEvent event) {
        return new GcPhase(event, GcPhaseLevel.LEVEL_IV);
    }
}
