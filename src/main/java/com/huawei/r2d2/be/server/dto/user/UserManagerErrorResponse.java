/*
 * A single string field with Lombok accessors and the implicit default constructor.
 */
package com.huawei.r2d2.be.server.dto.user;

import lombok.Data;

/**
 * A rejected request to the remote user manager; detail says why.
 */
@Data
public class UserManagerErrorResponse {
    private String detail;
}
