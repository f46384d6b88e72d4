/*
 * Holds a maximum and an alarm GC log count, each required within 1 to 10 under Bean Validation,
 * alongside unconstrained default counterparts.
 */
package com.huawei.r2d2.be.server.dto.gc;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *
 * GcLogSetting.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class GcLogSetting {
    @Min(1)
    @Max(10)
    @NotNull
    private Integer maxGcLogCount;
    /**
     * Unannotated, so null or any number passes validation.
     */
    private Integer defaultMaxGcLogCount;
    @Min(1)
    @Max(10)
    @NotNull
    private Integer alarmGcLogCount;
    private Integer defaultAlarmGcLogCount;
}
