/*
 * Request body whose Lombok-generated setters and empty constructor let a JSON mapper fill it
 * field by field.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to add a guardian: the host and its ssh access, with an optional name. The password is
 * a char array so that it can be wiped after use.
 */
@Data
@NoArgsConstructor
public class GuardianCreateParams {
    private String name;

    private String host;

    /**
     * An Integer, so a port left out stays null instead of 0.
     */
    private Integer sshPort;

    private String sshUsername;

    private char[] sshPassword;

    private boolean isPasswordFree;

    private String fingerprint;
}
