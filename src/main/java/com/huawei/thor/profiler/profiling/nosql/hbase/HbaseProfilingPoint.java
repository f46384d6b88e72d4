/*
 * Pairs an implementation name with a method name as a profiling point.
 */
package com.huawei.thor.profiler.profiling.nosql.hbase;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HbaseProfilingPoint {
    String implementation;

    String method;
}
