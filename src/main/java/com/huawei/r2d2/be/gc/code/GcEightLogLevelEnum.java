/*
 * Two GC log detail levels: simple and detailed.
 */
package com.huawei.r2d2.be.gc.code;

/**
 * Introduction:GC日志等级
 */
public enum GcEightLogLevelEnum {
    SIMPLE,
    DETAIL
}
