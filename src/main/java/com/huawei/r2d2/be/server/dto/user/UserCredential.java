/*
 * Login input whose validation annotations require both fields to be present.
 */
package com.huawei.r2d2.be.server.dto.user;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class UserCredential {

    @NotNull
    @Pattern(regexp = "^[a-zA-Z][a-zA-Z\\d_]{3,31}$")
    private String username;

    @NotNull
    private char[] password;
}
