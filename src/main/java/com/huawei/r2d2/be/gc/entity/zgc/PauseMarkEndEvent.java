package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

/**
 * 标记结束暂停阶段事件
 *
 */
public class PauseMarkEndEvent extends PauseEvent {
    /**
     * Kept in the gcPause output but left out of the pause count, totals, intervals and causes.
     */
    private static final long serialVersionUID = 1789353042316323679L;
}
