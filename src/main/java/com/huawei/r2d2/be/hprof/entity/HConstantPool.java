/*
 * Holds one constant pool entry of a class: its index, its type byte from TypeCodes, and the value
 * read for it.
 */
package com.huawei.r2d2.be.hprof.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class HConstantPool {

    /**
     * INDEX
     */
    private int index;

    /**
     * 类型
     */
    private byte dateType;

    /**
     * VALUE
     */
    private Object value;

}
