/*
 * Two string fields with Lombok accessors; the implicit default constructor lets a mapper create
 * it.
 */
package com.huawei.r2d2.be.server.dto.request;

import lombok.Data;

/**
 * Request naming the user whose reports are listed and the JVM host address they are limited to.
 */
@Data
public class IpParamCheck {
    private String userId;

    private String ip;
}
