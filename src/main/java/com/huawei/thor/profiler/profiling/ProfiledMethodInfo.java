/*
 * Pairs a method string with its signature string, with Lombok-generated constructor and getters.
 */
package com.huawei.thor.profiler.profiling;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class ProfiledMethodInfo {
    private String method;

    private String signature;
}
