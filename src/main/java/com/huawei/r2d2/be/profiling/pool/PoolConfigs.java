package com.huawei.r2d2.be.profiling.pool;

/**
 * connection pool config names
 *
 */
public enum PoolConfigs {
    /**
     * idle timeout config name
     */
    IDLE_TIMEOUT,

    /**
     * minimum idle config name
     */
    MINIMUM_IDLE;
}
