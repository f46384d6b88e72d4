/*
 * Constants only, with no fields or methods; ordinals follow the order listed.
 */
package com.huawei.r2d2.be.server.entity;

/**
 * What a JVM is being used for: nothing beyond running, live profiling, or a recording.
 */
public enum ProfileState {
    RUNNING,
    PROFILING,
    RECORDING
}
