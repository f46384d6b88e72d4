/*
 * Holds one HPROF LOAD CLASS record, which links a class object ID and its serial number to the ID
 * of its name string and to the name text.
 */
package com.huawei.r2d2.be.hprof.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok supplies the builder, accessors and constructors. Primitive fields left unset in the
 * builder default to zero.
 */
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class HLoadClass {
    /**
     * SERIAL NUMBER
     */
    private int serialNumber;

    /**
     * CLASS ID
     */
    private long classId;

    /**
     * STACK SERIAL NUMBER
     */
    private int stackSerialNumber;

    /**
     * NAME ID
     */
    private long nameId;

    /**
     * NAME
     */
    private String name;
}
