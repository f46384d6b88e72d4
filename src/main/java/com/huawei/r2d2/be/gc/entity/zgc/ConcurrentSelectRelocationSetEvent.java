/*
 * Marker GcLogEvent subtype for the concurrent select-relocation-set phase, adding no fields or
 * logic.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * 并发选择转移集阶段事件
 *
 */
public class ConcurrentSelectRelocationSetEvent extends GcLogEvent {
    private static final long serialVersionUID = 1789353042316323679L;

}
