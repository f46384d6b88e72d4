package com.huawei.r2d2.be.server.dto.hprof;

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
    private Integer maxHeapCount;

    private Integer alarmHeapCount;

    /**
     * In MB
     */
    private Integer maxHeapSize;

    private Integer defaultMaxHeapCount;

    private Integer defaultAlarmHeapCount;

    private Integer defaultMaxHeapSize;
}
