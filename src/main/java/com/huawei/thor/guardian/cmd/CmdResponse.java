/*
 * Result of one external command: the exit code plus the captured standard output and standard
 * error text.
 */
package com.huawei.thor.guardian.cmd;

import lombok.Builder;
import lombok.Data;

/**
 * cmd response.
 *
 */
@Builder
@Data
public class CmdResponse {
    private int exit;
    private String result;
    private String error;
}
