/*
 * Signals int overflow by throwing when an int result differs from the same value computed as a
 * long.
 */
package com.huawei.r2d2.be.server.util;

/**
 * NumberUtil
 */
public class NumberUtil {
    private NumberUtil() {
    }

    public static void checkCalculationOverflow(int tagNum, long compareNum) {
        if (tagNum != compareNum) {
            throw new IllegalArgumentException("calculation overflow.");
        }
    }
}
