/*
 * Carries each limit twice, the current value and its default, so one object answers both; the
 * bounds apply only when a validator checks the object.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Heap dump limits: current values and their defaults.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HeapSetting {
    /**
     * Counts from 1 to 10 and a positive size; a value left out (null) is stored as its default.
     */
    @Min(1)
    @Max(10)
    private Integer maxHeapCount;

    /**
     * Same 1 to 10 range as maxHeapCount.
     */
    @Min(1)
    @Max(10)
    private Integer alarmHeapCount;

    /**
     * In MB
     */
    @Min(1)
    private Integer maxHeapSize;

    /**
     * The defaults carry no bounds.
     */
    private Integer defaultMaxHeapCount;

    private Integer defaultAlarmHeapCount;

    private Integer defaultMaxHeapSize;
}
