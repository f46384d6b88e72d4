package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

/**
 * remark 事件
 *
 */
public class GcRemarkEvent extends PauseEvent {
    /**
     * A pause; its cause is always counted as "Remark".
     */
    private static final long serialVersionUID = 1789353042316323679L;
}
