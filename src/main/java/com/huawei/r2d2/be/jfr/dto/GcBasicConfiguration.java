/*
 * Copies a jdk.GCConfiguration event's collector names, GC thread counts, explicit-GC flags and
 * time ratio into Lombok-backed fields, reading each field once in the constructor.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * 对应 jdk.GCConfiguration
 **/
@Data
public class GcBasicConfiguration implements PersistentHelper {
    private static final long serialVersionUID = 8462246877262862656L;
    private String youngCollector;
    private String oldCollector;
    private int parallelGCThreads;
    private int concurrentGCThreads;
    /**
     * Lombok does not double the "is" prefix on boolean accessors, so this field gets
     * isUsesDynamicGCThreads() and setUsesDynamicGCThreads().
     */
    private boolean isUsesDynamicGCThreads;
    private boolean isExplicitGCConcurrent;
    private boolean isExplicitGCDisabled;
    private int gcTimeRatio;

    public GcBasicConfiguration(RecordedEvent event) {
        youngCollector = event.getString("youngCollector");
        oldCollector = event.getString("oldCollector");
        parallelGCThreads = event.getInt("parallelGCThreads");
        concurrentGCThreads = event.getInt("concurrentGCThreads");
        // The event key leaves out the field's "is" prefix; an unknown key makes getBoolean throw
        // IllegalArgumentException.
        isUsesDynamicGCThreads = event.getBoolean("usesDynamicGCThreads");
        isExplicitGCConcurrent = event.getBoolean("isExplicitGCConcurrent");
        isExplicitGCDisabled = event.getBoolean("isExplicitGCDisabled");
        gcTimeRatio = event.getInt("gcTimeRatio");
    }
}
