/*
 * Copies the name, value and origin of a jdk.UnsignedLongFlag event into a serializable DTO with
 * Lombok accessors.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 对应 jdk.UnsignedLongFlag
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UnsignedLongFlag extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = -2630915874513290467L;

    /**
     * 参数名称
     */
    private String name;

    /**
     * 参数值
     */
    private long value;

    /**
     * 参数来源, 如 "Command line", "Default", "Ergonomic"
     */
    private String origin;

    public UnsignedLongFlag(RecordedEvent event) {
        name = event.getString("name");
        // The value is read into a signed long, so an unsigned value above Long.MAX_VALUE appears
        // negative.
        value = event.getLong("value");
        origin = event.getString("origin");
    }
}
