/*
 * Parameters for starting a JFR recording. They use the inherited reflective toCmdOptions, so any
 * non-null field becomes a lowercased pair such as "maxage=5m". The builder fills in 5m and 250m
 * when those values are not set.
 */
package com.huawei.thor.guardian.cmd;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CmdParameter for JFR.
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CmdJfrStartParameter extends CmdParameter {
    private String name;
    private String duration;

    @Builder.Default
    private String maxAge = "5m";

    @Builder.Default
    private String maxSize = "250m";

    @Override
    public CmdType getType() {
        return CmdType.RECORDING_START;
    }
}
