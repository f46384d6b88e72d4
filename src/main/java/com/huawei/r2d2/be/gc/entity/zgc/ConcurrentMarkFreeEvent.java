/*
 * Marker GcLogEvent subtype for the concurrent mark-free phase, adding no fields or logic.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * 并发释放标记阶段事件
 *
 */
public class ConcurrentMarkFreeEvent extends GcLogEvent {
    private static final long serialVersionUID = 1789353042316323679L;


}
