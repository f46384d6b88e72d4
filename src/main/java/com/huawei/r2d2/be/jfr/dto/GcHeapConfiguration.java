/*
 * Snapshots a jdk.GCHeapConfiguration event's heap size limits, compressed-oops settings, object
 * alignment and heap address width into Lombok-backed fields, reading each one once in the
 * constructor.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * 堆相关配置，对应 jdk.GCHeapConfiguration
 **/
@Data
public class GcHeapConfiguration implements PersistentHelper {
    private static final long serialVersionUID = -8838740010466907122L;
    private long minSize;
    private long maxSize;
    private long initialSize;
    private boolean isUsesCompressedOops;
    private String compressedOopsMode;
    private long objectAlignment;
    private int heapAddressBits;

    public GcHeapConfiguration(RecordedEvent event) {
        minSize = event.getLong("minSize");
        maxSize = event.getLong("maxSize");
        initialSize = event.getLong("initialSize");
        isUsesCompressedOops = event.getBoolean("usesCompressedOops");
        compressedOopsMode = event.getString("compressedOopsMode");
        objectAlignment = event.getLong("objectAlignment");
        // Reads the event field with getByte to match its byte type, and the value is widened to
        // int when assigned.
        heapAddressBits = event.getByte("heapAddressBits");
    }

}
