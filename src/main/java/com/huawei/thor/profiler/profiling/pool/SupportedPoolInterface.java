/*
 * Names the pool classes whose checkout and return methods are profiled, each by its fully
 * qualified class name held as a string. The declaration order here is the order in which the pool
 * helper's EnumMap builds points.
 */
package com.huawei.thor.profiler.profiling.pool;

/**
 * Connection pool classes that are profiled: where connections are checked out and given back.
 */
public enum SupportedPoolInterface {
    DRUID_DATA_SOURCE("com.alibaba.druid.pool.DruidDataSource"),
    DRUID_POOLED_CONNECTION("com.alibaba.druid.pool.DruidPooledConnection"),
    HIKARI_POOL("com.zaxxer.hikari.pool.HikariPool"),
    C3P0_POOL("com.mchange.v2.c3p0.impl.C3P0PooledConnectionPool"),
    C3P0_PROXY_CONNECTION("com.mchange.v2.c3p0.impl.NewProxyConnection"),
    DBCP_POOL("org.apache.commons.pool2.impl.GenericObjectPool"),
    DBCP_KEYED_POOL("org.apache.commons.pool2.impl.GenericKeyedObjectPool");

    private final String className;

    SupportedPoolInterface(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
