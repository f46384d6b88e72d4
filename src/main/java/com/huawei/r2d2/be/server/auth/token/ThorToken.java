/*
 * Lombok data holder, built through a builder, pairing a token string with its user and two long
 * timestamps.
 */
package com.huawei.r2d2.be.server.auth.token;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ThorToken {

    private String token;

    private long tokenGenerateTime;

    private long lastLoginTime;

    private ThorUserDetails user;
}
