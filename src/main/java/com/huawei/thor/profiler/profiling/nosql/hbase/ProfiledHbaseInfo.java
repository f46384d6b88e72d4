/*
 * Holds profiled method information together with a core string, both set at construction.
 */
package com.huawei.thor.profiler.profiling.nosql.hbase;

import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProfiledHbaseInfo {
    private ProfiledMethodInfo profiledMethodInfo;
    private String core;
}
