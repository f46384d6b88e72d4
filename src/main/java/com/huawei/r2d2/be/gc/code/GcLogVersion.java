/*
 * Maps each supported log format to the fully qualified name of its reader class, which
 * GcLogReaderFactory loads by reflection. Renaming or moving a reader class needs the matching
 * string changed here.
 */
package com.huawei.r2d2.be.gc.code;

import lombok.Getter;

/**
 * Introduction: GC日志版本枚举
 */

@Getter
public enum GcLogVersion {
    JAVA_9_PLUS_G1("com.huawei.r2d2.be.gc.parse.GarbageFirstLogNightPlusReader"),
    JAVA_17_PLUS_ZGC("com.huawei.r2d2.be.gc.parse.ZgcLogReader"),
    JAVA_21_PLUS_ZGC("com.huawei.r2d2.be.gc.parse.GenerationalZgcLogReader"),
    JAVA_1_8_G1("com.huawei.r2d2.be.gc.parse.GarbageFirstLogEightReader"),
    JAVA_1_8_CMS("com.huawei.r2d2.be.gc.parse.CmsLogEightReader"),
    JAVA_1_8_PS("com.huawei.r2d2.be.gc.parse.PsLogEightReader");

    private String readerClassName;

    GcLogVersion(String readerClassName) {
        this.readerClassName = readerClassName;
    }
}
