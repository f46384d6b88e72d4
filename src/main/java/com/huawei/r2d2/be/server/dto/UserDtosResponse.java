/*
 * Holds a user-list JSON response: status, info text and a body wrapping users with their total.
 */
package com.huawei.r2d2.be.server.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.thor.dto.UserDto;

import java.util.List;

import lombok.Data;

/**
 * users response.
 *
 */
@Data
public class UserDtosResponse {
    private int status;

    private String info;

    private Body data;

    /**
     * body.
     *
     */
    @Data
    public static class Body {
        /**
         * Binds the all-lowercase JSON key totalcount to this field.
         */
        @JsonProperty("totalcount")
        private int totalCount;

        private List<UserDto> users;
    }
}
