/*
 * A generic wrapper whose data type is chosen by the caller; Lombok provides all accessors.
 */
package com.huawei.r2d2.be.server.dto.user;

import lombok.Data;

/**
 * A successful response of the remote user manager: status, info text and the data.
 *
 * @param <T> data type
 */
@Data
public class UserManagerResponse<T> {
    private int status;

    private String info;

    private T data;
}
