/*
 * Marker GcLogEvent subtype for concurrent processing of non-strong references, adding no fields
 * or logic.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * 并发处理非强引用阶段事件
 *
 */
public class ConcurrentProcessNonStrongReferencesEvent extends GcLogEvent {
    private static final long serialVersionUID = 1789353042316323679L;


}
