/*
 * Holds report JFR count settings as a Lombok bean; when validated, maxJFRCount and alarmJFRCount
 * must lie within 1 to 20, while the default counts carry no bounds.
 */
package com.huawei.r2d2.be.server.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportSetting {

    @Min(1)
    @Max(20)
    private Integer maxJFRCount;

    @Min(1)
    @Max(20)
    private Integer alarmJFRCount;

    private Integer defaultMaxJFRCount;

    private Integer defaultAlarmJFRCount;
}
