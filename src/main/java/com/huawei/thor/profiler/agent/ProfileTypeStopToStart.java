/*
 * Each constant holds one stop command type and its start type. toStartProfileType walks the
 * constants in declaration order and returns the start type of the first constant whose stop type
 * is the same constant as the argument. CPU_ROOT_METHOD_ONLY has no pair here, so no stop type
 * maps to it.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.ProfileType;

/**
 * Pairs each stop command type with the start command type it ends.
 */
public enum ProfileTypeStopToStart {
    JDBC(ProfileType.STOP_PROFILER_CPU_JDBC_METHOD, ProfileType.CPU_JDBC_METHOD),
    FILE(ProfileType.STOP_PROFILER_CPU_FILE_METHOD, ProfileType.CPU_FILE_METHOD),
    SOCKET(ProfileType.STOP_PROFILER_CPU_SOCKET_METHOD, ProfileType.CPU_SOCKET_METHOD),
    SERVLET(ProfileType.STOP_PROFILER_CPU_SERVLET_METHOD, ProfileType.CPU_SERVLET_METHOD),
    CONNECT_POOL(ProfileType.STOP_PROFILER_CPU_CONNECT_POOL_METHOD, ProfileType.CPU_CONNECT_POOL_METHOD),
    CASSANDRA(ProfileType.STOP_PROFILER_CPU_NOSQL_CASSANDRA_METHOD, ProfileType.CPU_NOSQL_METHOD_CASSANDRA),
    HBASE(ProfileType.STOP_PROFILER_CPU_NOSQL_HBASE_METHOD, ProfileType.CPU_NOSQL_METHOD_HBASE),
    MONGODB(ProfileType.STOP_PROFILER_CPU_NOSQL_MONGODB_METHOD, ProfileType.CPU_NOSQL_METHOD_MONGODB);

    private final ProfileType stopType;

    private final ProfileType startType;

    ProfileTypeStopToStart(ProfileType stopType, ProfileType startType) {
        this.stopType = stopType;
        this.startType = startType;
    }

    /**
     * Maps a stop type to its start type; any other type is returned unchanged.
     *
     * @param type command type
     * @return the start type
     */
    public static ProfileType toStartProfileType(ProfileType type) {
        // Linear scan over the eight pairs. Null, a start type or any unpaired type matches
        // nothing and comes back as given. For example, CPU_JDBC_METHOD returns itself, while
        // STOP_PROFILER_CPU_JDBC_METHOD returns CPU_JDBC_METHOD.
        for (ProfileTypeStopToStart pair : values()) {
            if (pair.stopType == type) {
                return pair.startType;
            }
        }
        return type;
    }
}
