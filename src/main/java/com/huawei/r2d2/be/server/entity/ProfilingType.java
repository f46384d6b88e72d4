/*
 * Eight constants with no fields or behaviour, each naming one kind of probe.
 */
package com.huawei.r2d2.be.server.entity;

/**
 * Kinds of live method profiling, one per profiling setting.
 */
public enum ProfilingType {
    JDBC,
    CONNECT_POOL,
    FILE_IO,
    SOCKET,
    SERVLET,
    HBASE,
    MONGODB,
    CASSANDRA
}
