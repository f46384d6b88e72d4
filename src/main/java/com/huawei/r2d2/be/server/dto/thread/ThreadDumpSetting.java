/*
 * Holds two thread-dump counts that Bean Validation requires to be non-null and within 1 to 10,
 * each paired with a default.
 */
package com.huawei.r2d2.be.server.dto.thread;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ThreadDumpSetting {

    @Min(1L)
    @Max(10L)
    @NotNull
    private Integer maxThreadDumpCount;

    /**
     * Unconstrained, so validation accepts null or any value here.
     */
    private Integer defaultMaxThreadDumpCount;

    @Min(1L)
    @Max(10L)
    @NotNull
    private Integer alarmThreadDumpCount;

    private Integer defaultAlarmThreadDumpCount;
}
