/*
 * Wraps a single ProfiledMethodInfo that is set at construction and has only a getter.
 */
package com.huawei.thor.profiler.profiling.pool;

import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AdvancedPoolProfiledMethodInfo {
    private ProfiledMethodInfo methodInfo;
}
