/*
 * Session token plus the isInitPassword flag, set together by the constructor.
 */
package com.huawei.r2d2.be.server.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UserSession {
    private String token;

    private boolean isInitPassword;
}
