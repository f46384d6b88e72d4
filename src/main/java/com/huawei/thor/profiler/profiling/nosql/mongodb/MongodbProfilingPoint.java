/*
 * Pairs an implementation name with a sql string as a profiling point.
 */
package com.huawei.thor.profiler.profiling.nosql.mongodb;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MongodbProfilingPoint {
    String implementation;

    String sql;
}
