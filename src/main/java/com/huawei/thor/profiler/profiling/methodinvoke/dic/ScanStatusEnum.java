/*
 * Lists the stages of a method's scan, from not scanned through waiting and scanned to traced,
 * with status giving each stage an int from 0 to 3.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.dic;

import lombok.Getter;

/**
 * 扫描状态枚举
 */
@Getter
public enum ScanStatusEnum {
    NOT_SCAN(0),
    WAITING_SCAN(1),
    SCANNED(2),
    TRACE(3),
    ;

    private int status;

    ScanStatusEnum(int status) {
        this.status = status;
    }
}
