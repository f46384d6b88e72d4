/*
 * Holds aggregated numbers for one GC cause: event count, average, maximum and total time, and a
 * time share. Lombok adds accessors, equals, hashCode and toString.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Builder;
import lombok.Data;

/**
 * GC cause statistics entity
 *
 */
@Data
public class GCCause implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;
    private int count;
    private String cause;
    private double avgTime;
    private double maxTime;
    private double totalTime;
    private double timePercent;

    /**
     * The constructor is package-private, so code outside this package creates instances through
     * GCCause.builder().
     */
    @Builder
    GCCause(int count, String cause, double avgTime, double maxTime, double totalTime, double timePercent) {
        this.count = count;
        this.cause = cause;
        this.avgTime = avgTime;
        this.maxTime = maxTime;
        this.totalTime = totalTime;
        this.timePercent = timePercent;
    }

}
