/*
 * Each constant carries a fixed int from 1 to 9. valueOf(int) finds a constant by linear search
 * and returns null for unknown ints such as 0, unlike the generated valueOf(String), which throws.
 */
package com.huawei.thor.profiler.agent;

/**
 * Kind of a method trace event. The int value is what instrumented code writes into
 * MethodTraceEvent.setType, so the values must stay stable.
 */
public enum TraceEventType {
    CPU_ROOT_METHOD_ONLY(1),
    CPU_JDBC(2),
    CPU_FILE(3),
    CPU_SOCKET(4),
    CPU_SERVLET(5),
    CPU_CONNECT_POOL(6),
    CPU_NOSQL_CASSANDRA(7),
    CPU_NOSQL_HBASE(8),
    CPU_NOSQL_MONGODB(9);

    private final int value;

    TraceEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the type with the given value, or null when no type has it.
     *
     * @param value event type value
     * @return matching type or null
     */
    public static TraceEventType valueOf(int value) {
        for (TraceEventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
