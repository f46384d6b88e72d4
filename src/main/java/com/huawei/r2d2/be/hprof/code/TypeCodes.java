/*
 * Maps the type byte found in HPROF field and array records to a Java type, and isRef separates
 * references from primitives.
 */
package com.huawei.r2d2.be.hprof.code;

public final class TypeCodes {
    /**
     * OBJ ARRAY
     */
    public static final byte HPROF_ARRAY_OBJECT = 0x01;

    /**
     * OBJ
     */
    public static final byte HPROF_NORMAL_OBJECT = 0x02;

    /**
     * boolean
     */
    public static final byte HPROF_BOOLEAN = 0x04;

    /**
     * char
     */
    public static final byte HPROF_CHAR = 0x05;

    /**
     * float
     */
    public static final byte HPROF_FLOAT = 0x06;

    /**
     * double
     */
    public static final byte HPROF_DOUBLE = 0x07;

    /**
     * byte
     */
    public static final byte HPROF_BYTE = 0x08;

    /**
     * short
     */
    public static final byte HPROF_SHORT = 0x09;

    /**
     * int
     */
    public static final byte HPROF_INT = 0x0A;

    /**
     * long
     */
    public static final byte HPROF_LONG = 0x0B;

    /**
     * 判断是否为引用类型
     *
     * @param dataType 变量类型
     * @return boolean
     */
    public static boolean isRef(byte dataType) {
        // Only 0x01 and 0x02 count as references. Each primitive code from 0x04 to 0x0B, and any
        // undefined byte such as 0x03, gives false; for example, isRef(0x0A) is false.
        return dataType == HPROF_NORMAL_OBJECT || dataType == HPROF_ARRAY_OBJECT;
    }
}
