package com.huawei.r2d2.be.profiling.pool;

/**
 * connection pool metadata class
 */
public enum ConnectionPoolEnum {
    /**
     * hikari
     */
    HIKARI("hikari"),

    /**
     * C3P0
     */
    C3P0("c3p0"),

    /**
     * DBCP
     */
    DBCP("dbcp"),

    /**
     * DRUID
     */
    DRUID("druid");

    /**
     * Lower-case form of the constant, returned by getName.
     */
    private String name;

    ConnectionPoolEnum(String name) {

        this.name = name;
    }

    /**
     * return the pool name
     *
     * @return String name
     */
    public String getName() {
        return name;
    }
}
