/*
 * Enumerates four single-consume categories; the shown code gives them no data or behaviour.
 */
package com.huawei.r2d2.be.jfr.util;

/**
 * Single consume type.
 */
public enum SingleConsumeType {
    RECORDING_INFO,

    MONITOR,

    JAVA_METHOD_SAMPLE,

    NATIVE_METHOD_SAMPLE,
}
