/*
 * Copies the initial and maximum tenuring thresholds from a jdk.GCSurvivorConfiguration event into
 * two int fields with Lombok-generated accessors; a key missing from the event makes the
 * constructor throw IllegalArgumentException.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * 对应 jdk.GCSurvivorConfiguration
 **/
@Data
public class GcSurvivorConfiguration implements PersistentHelper {
    private static final long serialVersionUID = -2472997572768225839L;
    private int initialTenuringThreshold;
    private int maxTenuringThreshold;

    public GcSurvivorConfiguration(RecordedEvent event) {
        initialTenuringThreshold = event.getInt("initialTenuringThreshold");
        maxTenuringThreshold = event.getInt("maxTenuringThreshold");
    }

}
