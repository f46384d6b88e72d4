/*
 * Holds a ProfiledMethodInfo together with a coreParam string, with a Lombok-generated
 * all-arguments constructor and getters.
 */
package com.huawei.thor.profiler.profiling;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class AdvancedProfiledMethodInfo {

    private ProfiledMethodInfo methodInfo;

    private String coreParam;

}
