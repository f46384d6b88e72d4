/*
 * Empty serializable base for dump records, declaring its own serialVersionUID.
 */
package com.huawei.r2d2.be.hprof.entity;

public class SubHeapDump implements IDumpObject {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;
}
