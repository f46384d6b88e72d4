/*
 * A one-field request body naming the target JVM, with Lombok accessors and an empty constructor.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Command to dump the threads or the class histogram of a JVM.
 */
@Data
@NoArgsConstructor
public class GuardianCmdThreadDump {
    private String jvmId;
}
