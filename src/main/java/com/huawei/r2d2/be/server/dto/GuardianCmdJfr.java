/*
 * A one-field request body; Lombok generates its accessors and empty constructor.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Command on a running flight recording, naming the recording.
 */
@Data
@NoArgsConstructor
public class GuardianCmdJfr {
    private String recordId;
}
