/*
 * Marker GcLogEvent subtype for the concurrent mark phase, with no added state.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * 并发标记阶段事件
 *
 */
public class ConcurrentMarkEvent extends GcLogEvent {
    private static final long serialVersionUID = 1789353042316323679L;


}
