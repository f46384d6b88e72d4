/*
 * Plain Lombok data class with a no-argument constructor; role is a single string here.
 */
package com.huawei.thor.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as the remote user manager describes it.
 */
@Data
@NoArgsConstructor
public class UserDto {
    private String id;

    private String username;

    private String role;
}
