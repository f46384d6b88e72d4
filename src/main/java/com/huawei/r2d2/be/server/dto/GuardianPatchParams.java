/*
 * Request body filled through Lombok setters; any field not sent stays null, or false for the
 * flag.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to change a guardian: a new name for a connected guardian, or the ssh access to
 * redeploy a disconnected one.
 */
@Data
@NoArgsConstructor
public class GuardianPatchParams {
    private String name;

    private String sshUsername;

    private char[] sshPassword;

    private boolean isPasswordFree;
}
