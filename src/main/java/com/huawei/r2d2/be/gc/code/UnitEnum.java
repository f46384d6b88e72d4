/*
 * Time and memory unit suffixes. Lowercase "k" and uppercase "K" are distinct constants.
 */
package com.huawei.r2d2.be.gc.code;

import lombok.Getter;

/**
 * Introduction:GC单位枚举
 */

@Getter
public enum UnitEnum {
    TIME_SEC("sec"),
    TIME_MS("ms"),
    MEMORY_K("k"),
    MEMORY_B("B"),
    MEMORY_KB("K"),
    MEMORY_MB("M");

    private String unit;

    UnitEnum(String unit) {
        this.unit = unit;
    }
}
