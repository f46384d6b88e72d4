/*
 * Request body filled through Lombok setters; port is an int, so a port left out reads as 0.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ssh access to a guardian host. The password is a char array so that it can be wiped after
 * use.
 */
@Data
@NoArgsConstructor
public class SshParams {
    private String host;

    private int port;

    private String username;

    private char[] password;

    private boolean isPasswordFree;
}
