/*
 * JDBC vendor kinds; ProfilingJdbcSetting uses GENERIC when none is given.
 */
package com.huawei.r2d2.be.profiling.jdbc;

public enum SupportedJdbcVendor {
    GENERIC,
    MYSQL,
    GAUSSDB,
    POSTGRESQL,
    H_TWO,

}
