/*
 * Holds one full GC pause: the inherited PauseEvent data plus the trigger cause as text; equality
 * and hash also compare the inherited fields.
 */
package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * full gc 事件
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FullGcEvent extends PauseEvent {
    private static final long serialVersionUID = 1789353042316323679L;

    /**
     * full gc 的触发原因
     */
    private String gcCause;

}
