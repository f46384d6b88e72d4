/*
 * Lombok supplies accessors and a builder for a numeric status and text.
 */
package com.huawei.r2d2.be.server.dto.user;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserCheckResponse {

    private int status;
    private String info;
}
