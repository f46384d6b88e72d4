package com.huawei.r2d2.be.server.dto;

/**
 * This class contains constants related DTO validation.
 *
 */
public class ValidationConstants {
    /**
     * This regex pattern is for user name.
     */
    public static final String USERNAME_REGEX_PATTERN = "^[a-zA-Z][a-zA-Z\\d_]{3,31}$";

    /**
     * Constants only, so no instances. The username pattern allows 4 to 32 characters: a letter
     * first, then letters, digits or underscore.
     */
    private ValidationConstants() {
    }
}
