/*
 * Copies the name, boolean value and origin of a jdk.BooleanFlag event into a serializable DTO.
 * Lombok generates accessors, and equality also includes the BasicDto fields.
 */
package com.huawei.r2d2.be.jfr.dto;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 对应 jdk.BooleanFlag
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BooleanFlag extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = 1953262049856130874L;

    /**
     * 参数名称
     */
    private String name;

    /**
     * 参数值
     */
    private boolean value;

    /**
     * 参数来源, 如 "Command line", "Default", "Ergonomic"
     */
    private String origin;

    public BooleanFlag(RecordedEvent event) {
        name = event.getString("name");
        value = event.getBoolean("value");
        origin = event.getString("origin");
    }
}
