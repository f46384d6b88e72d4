/*
 * Holds the two sides of one class row and their differences, all set by the caller; nothing here
 * computes them.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One class in the comparison of the histograms of two heap dumps. Counts missing from one dump
 * are 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HistogramComparison {
    private String className;

    private Long currentClassId;

    private Long prevClassId;

    private long currentNumOfInstance;

    private long currentRetainedHeap;

    private long prevNumOfInstance;

    private long prevRetainedHeap;

    /**
     * current - prev
     */
    private long changeInstanceNum;

    /**
     * current - prev
     */
    private long changeRetainedHeap;

    /**
     * Change of the instance count in percent of the previous count, signed
     */
    private String changeInstancePercentage;
}
