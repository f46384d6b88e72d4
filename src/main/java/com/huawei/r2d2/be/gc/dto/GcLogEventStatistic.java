/*
 * Holds statistics for one phase: maximum, minimum, average and summed time, average interval,
 * avgSd and an occurrence count.
 */
package com.huawei.r2d2.be.gc.dto;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

/**
 * GC log analysis result data
 *
 */
@Data
public class GcLogEventStatistic implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;
    private String phase;
    private double maxUsedTime;
    private double minUsedTime;
    private double avgUsedTime;
    private double sumUsedTime;
    private double avgInterval;
    private double avgSd;
    private int times;

    // constructor method
    public GcLogEventStatistic() {

    }
}
