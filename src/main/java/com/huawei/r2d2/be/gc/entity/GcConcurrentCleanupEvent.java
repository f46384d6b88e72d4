package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * concurrent cleanup 事件
 *
 */
public class GcConcurrentCleanupEvent extends GcLogEvent {
    /**
     * A concurrent phase, not a pause, so it only counts in the phase statistics.
     */
    private static final long serialVersionUID = 1789353042316323679L;
}
