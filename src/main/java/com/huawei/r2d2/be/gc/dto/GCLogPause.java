/*
 * Records one GC pause as a cause and phase, a pause time and an uptime value. Instances are built
 * through the Lombok builder on the package-private constructor.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Builder;
import lombok.Data;

/**
 * GC Log Pause Attributes Entity
 *
 */
@Data
public class GCLogPause implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;
    private String cause;
    private String phase;
    private double pauseTime;
    private double uptime;

    @Builder
    GCLogPause(String cause, String phase, double pauseTime, double uptime) {
        this.cause = cause;
        this.phase = phase;
        this.pauseTime = pauseTime;
        this.uptime = uptime;
    }

}
