/*
 * Two JDBC statement kinds, plain and prepared, as enum constants.
 */
package com.huawei.r2d2.be.profiling.jdbc;

public enum SupportedJdbcInterface {
    PREPARED_STATEMENT,
    STATEMENT,
}
