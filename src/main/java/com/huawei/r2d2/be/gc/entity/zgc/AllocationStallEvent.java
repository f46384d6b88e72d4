/*
 * Marker subclass of FullGcEvent for allocation stalls, adding no fields or behavior.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.FullGcEvent;

/**
 * full gc 事件
 *
 */
public class AllocationStallEvent extends FullGcEvent {
    private static final long serialVersionUID = 1789353042316323679L;

}
