/*
 * Declares two I/O directions, READ and WRITE, with ordinals 0 and 1.
 */
package com.huawei.r2d2.be.jfr.util;

public enum IoType {
    READ,
    WRITE
}
