/*
 * Pairs a type label and a pass flag with a payload of any type T. buildParam is shorthand for the
 * all-arguments constructor, with arguments in field order.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RefreshParam<T> {
    private String type;

    private boolean isPassFlag;

    private T data;

    public static <T> RefreshParam<T> buildParam(String type, boolean isPassFlag, T data) {
        return new RefreshParam<>(type, isPassFlag, data);
    }
}
