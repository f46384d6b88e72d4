package com.huawei.thor.profiler.profiling.jdbc;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Jdbc剖析点
 *
 */
@Data
@AllArgsConstructor
public class JdbcProfilingPoint {
    /** 实现类 */
    String implementation;

    /** sql */
    String sql;
}
