/*
 * Copies young-generation sizing settings from one JFR recorded event into plain fields, and
 * Lombok supplies accessors, equality and toString.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * GcYoungConfiguration
 */
@Data
public class GcYoungConfiguration implements PersistentHelper {
    private static final long serialVersionUID = 1504629321587897446L;

    /**
     * 年轻代最小大小
     */
    private long minSize;

    /**
     * 年轻代最大大小
     */
    private long maxSize;

    /**
     * 年老代与年轻代的比值
     */
    private int newRatio;

    /**
     * Constructor
     * @param event 结构化事件
     */
    public GcYoungConfiguration(RecordedEvent event) {
        minSize = event.getLong("minSize");
        maxSize = event.getLong("maxSize");
        // getInt needs a field that converts to int; newRatio is kept as int while both sizes are
        // long.
        newRatio = event.getInt("newRatio");
    }
}
