/*
 * Holds timing statistics for a parallel GC phase, namely max, min and average time plus an
 * average diff. Its running sums and count are hidden from JSON.
 */
package com.huawei.r2d2.be.gc.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import lombok.Data;

@Data
public class GcLogPhaseParallelDto implements BaseEntity {
    private static final long serialVersionUID = 1789353042316323679L;

    private double maxUsedTime;

    private double minUsedTime;

    private double avgUsedTime;

    @JsonIgnore
    private double sumAvgUsedTime;

    @JsonIgnore
    private int times;

    @JsonIgnore
    private double sumDiff;

    private double avgDiff;
}
