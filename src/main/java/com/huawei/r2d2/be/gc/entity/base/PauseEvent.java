/*
 * Adds a pause's linearity details to the common event fields; equals and hashCode also compare
 * the inherited fields.
 */
package com.huawei.r2d2.be.gc.entity.base;

import com.huawei.r2d2.be.gc.entity.LinearityInfo;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GC log Pause Information.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PauseEvent extends GcLogEvent {
    /**
     * serialVersionUID
     */
    @Serial
    private static final long serialVersionUID = 1789353042316323679L;

    private LinearityInfo linearity;
}
