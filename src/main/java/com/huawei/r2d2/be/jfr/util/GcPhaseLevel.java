/*
 * Declares four ordered levels, LEVEL_I through LEVEL_IV, with ordinals 0 to 3.
 */
package com.huawei.r2d2.be.jfr.util;

public enum GcPhaseLevel {
    LEVEL_I,
    LEVEL_II,
    LEVEL_III,
    LEVEL_IV
}
