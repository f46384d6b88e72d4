/*
 * Plain constants with no fields or methods; only their names and declaration order tell them
 * apart.
 */
package com.huawei.thor.profiler.profiling.jdbc;

/**
 * JDBC statement kinds named in vendors.json. The _5 and _6 kinds are the statement classes of
 * older driver generations, profiled with the same method lists.
 */
public enum SupportedJdbcInterface {
    PREPARED_STATEMENT,
    PREPARED_STATEMENT_JDBC_6,
    PREPARED_STATEMENT_JDBC_5,
    STATEMENT,
    STATEMENT_5
}
