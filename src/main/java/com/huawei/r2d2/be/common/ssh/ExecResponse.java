/*
 * Holds a remote command's exit status with its output and error text.
 */
package com.huawei.r2d2.be.common.ssh;

import lombok.Builder;
import lombok.Data;

/**
 * 命令执行后，返回值的内容。
 */
@Data
@Builder
public class ExecResponse {
    private int exitStatus;

    private String output;

    private String error;
}
