/*
 * Lists the two roles, with string constants spelling the same names as the enum constants.
 */
package com.huawei.r2d2.be.server.auth;

public enum ThorRoles {
    ROLE_ADMIN,
    ROLE_USER;

    public static final String ADMIN = "ROLE_ADMIN";
    public static final String USER = "ROLE_USER";
}
