/*
 * Describes one field of a dumped object: its ID, its name, its type byte and its value, in a
 * mutable holder.
 */
package com.huawei.r2d2.be.hprof.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates the builder, getters, setters and two constructors, one with no arguments and
 * one taking id, name, dateType and value in that order.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@SuppressWarnings({"VisibilityModifier", "HiddenField"})
public class HField implements IDumpObject {
    private static final long serialVersionUID = 1L;

    /**
     * ID
     */
    private long id;

    /**
     * NAME
     */
    private String name;

    /**
     * 类型
     */
    private byte dateType;

    /**
     * VALUE Object
     */
    private Object value;

}
