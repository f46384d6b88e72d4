/*
 * PauseEvent subtype for a generational ZGC minor collection that holds a gc cause string; its
 * Lombok equality also compares the inherited PauseEvent fields.
 */
package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.PauseEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * generational zgc younger 回收
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MinorCollectionEvent extends PauseEvent {
    private static final long serialVersionUID = 1789353042316323679L;
    private String gcCause;

}
