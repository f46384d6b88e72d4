/*
 * Maps ext key strings to constants. of walks all constants and compares with equals, so matching
 * is case-sensitive, and a null key returns empty instead of throwing.
 */
package com.huawei.thor.profiler.profiling.ext;

import java.util.Optional;

/**
 * Ext keys that profiled methods carry to pick their ext strategy.
 */
public enum EventExtEnum {
    DRUID("druid"),
    C3P0("c3p0"),
    DBCP("dbcp"),
    DBCP_URL("dbcp_url"),
    DBCP_PHYSICALS_CONNECT_ID("dbcp_physicals_connect_id"),
    HIKARI("hikari");

    private final String key;

    EventExtEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Finds the constant for an ext key; empty for an unknown key.
     *
     * @param key ext key
     * @return matching constant
     */
    public static Optional<EventExtEnum> of(String key) {
        for (EventExtEnum value : values()) {
            if (value.key.equals(key)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
