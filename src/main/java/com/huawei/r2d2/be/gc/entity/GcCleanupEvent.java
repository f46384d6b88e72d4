/*
 * Holds a cleanup pause: the inherited PauseEvent data plus memory before and after GC and the
 * allocation request, all kept as strings; Lombok equality includes the inherited fields.
 */
package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * cleanup 事件
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GcCleanupEvent extends PauseEvent {
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * gc 前，内存容量
     */
    private String beforeGcMemory;

    /**
     * gc 后，内存容量
     */
    private String afterGCMemory;

    /**
     * 申请内存
     */
    private String memoryAllocate;
}
