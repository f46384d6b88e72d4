package com.huawei.r2d2.be.server.dto.hotspot;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Method tracing statistic detail.
 */
@Builder
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class MethodTracingStatisticDetail {
    /**
     * Class name, recorded by index.
     */
    private int classNameIndex;

    /**
     * Method name, recorded by index.
     */
    private int methodNameIndex;

    /**
     * Method invoke times.
     */
    private int totalCount;

    /**
     * Method total cost execution time.
     */
    private long totalCostTime;

    /**
     * Method average cost execution time.
     */
    private long averageCostTime;

    /**
     * Instrument cost time.
     */
    private long instrumentCostTime;

    /**
     * MethodTracingStatisticDetail refresh totalCount, totalCostTime, averageCostTime and instrumentCostTime.
     *
     * @param costTime costTime
     * @param instrumentCostTime instrumentCostTime
     */
    public void refresh(long costTime, long instrumentCostTime) {
        // Incremented before the division so the first call divides by 1, not 0.
        this.totalCount++;
        this.totalCostTime += costTime;
        // Integer division truncates: costs 3 then 4 give total 7, count 2, average 3.
        this.averageCostTime = this.totalCostTime / this.totalCount;
        // Instrument time only accumulates; no average is kept for it.
        this.instrumentCostTime += instrumentCostTime;
    }
}
