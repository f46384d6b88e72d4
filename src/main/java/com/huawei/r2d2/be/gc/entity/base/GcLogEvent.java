/*
 * Common fields shared by parsed GC log events: uptime, timestamp, phase, used time and pause
 * time, with Lombok accessors; PauseEvent builds on it.
 */
package com.huawei.r2d2.be.gc.entity.base;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;

import java.io.Serial;
import java.time.ZonedDateTime;

import lombok.Data;

/**
 * GC log common objects
 */
@Data
public class GcLogEvent implements BaseEntity {
    /**
     * serialVersionUID
     */
    @Serial
    private static final long serialVersionUID = 1789353042316323679L;

    private double uptime;

    private ZonedDateTime timestamp;

    private GcPhaseEnum gcPhase;

    private double usedTime;

    private double pauseTime;
}
