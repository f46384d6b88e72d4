/*
 * Carries the recording name, and getType tells the caller which command kind it belongs to; the
 * equals and hashCode from @Data cover only name, not the fields of CmdParameter.
 */
package com.huawei.thor.guardian.cmd;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CmdParameter for stopping a JFR recording.
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CmdJfrStopParameter extends CmdParameter {
    private String name;

    @Override
    public CmdType getType() {
        return CmdType.RECORDING_STOP;
    }
}
