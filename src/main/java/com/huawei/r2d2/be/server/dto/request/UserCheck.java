/*
 * One string field with Lombok accessors and the implicit default constructor.
 */
package com.huawei.r2d2.be.server.dto.request;

import lombok.Data;

/**
 * Request naming the user whose reports are listed.
 */
@Data
public class UserCheck {
    private String userId;
}
