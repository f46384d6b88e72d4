/*
 * Two EnumMaps are filled from the same pairs by one static block, so the forward and reverse
 * mappings always agree. toEventType and toProfileType are plain map lookups. getStartProfileType
 * hands stop types to ProfileTypeStopToStart, so its result can then be passed to toEventType.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.ProfileType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Converts between profile command types and trace event types. Events are reported to the server
 * under the start command's type.
 */
public final class EventTypeConverter {
    private static final Map<ProfileType, TraceEventType> TO_EVENT_TYPE = new EnumMap<>(ProfileType.class);

    private static final Map<TraceEventType, ProfileType> TO_PROFILE_TYPE = new EnumMap<>(TraceEventType.class);

    static {
        bind(ProfileType.CPU_ROOT_METHOD_ONLY, TraceEventType.CPU_ROOT_METHOD_ONLY);
        bind(ProfileType.CPU_JDBC_METHOD, TraceEventType.CPU_JDBC);
        bind(ProfileType.CPU_FILE_METHOD, TraceEventType.CPU_FILE);
        bind(ProfileType.CPU_SOCKET_METHOD, TraceEventType.CPU_SOCKET);
        bind(ProfileType.CPU_SERVLET_METHOD, TraceEventType.CPU_SERVLET);
        bind(ProfileType.CPU_CONNECT_POOL_METHOD, TraceEventType.CPU_CONNECT_POOL);
        bind(ProfileType.CPU_NOSQL_METHOD_CASSANDRA, TraceEventType.CPU_NOSQL_CASSANDRA);
        bind(ProfileType.CPU_NOSQL_METHOD_HBASE, TraceEventType.CPU_NOSQL_HBASE);
        bind(ProfileType.CPU_NOSQL_METHOD_MONGODB, TraceEventType.CPU_NOSQL_MONGODB);
    }

    private EventTypeConverter() {
    }

    /**
     * Writes both directions at once. Binding one profile type twice would let the later pair win
     * in the forward map, while the earlier event type would still point back to it in the reverse
     * map.
     */
    private static void bind(ProfileType profileType, TraceEventType eventType) {
        TO_EVENT_TYPE.put(profileType, eventType);
        TO_PROFILE_TYPE.put(eventType, profileType);
    }

    /**
     * Returns the event type of a start command type, or null when the type produces no events.
     *
     * @param profileType start command type
     * @return event type or null
     */
    public static TraceEventType toEventType(ProfileType profileType) {
        // Types without a bind entry, such as NONE or any stop type, also give null.
        return profileType == null ? null : TO_EVENT_TYPE.get(profileType);
    }

    /**
     * Returns the start command type an event type is reported under; NONE for null.
     *
     * @param eventType event type
     * @return start command type
     */
    public static ProfileType toProfileType(TraceEventType eventType) {
        // Every TraceEventType constant is bound in the static block, so a non-null argument
        // always finds a ProfileType.
        return eventType == null ? ProfileType.NONE : TO_PROFILE_TYPE.get(eventType);
    }

    /**
     * Maps a stop command type to its start type; other types are returned unchanged.
     *
     * @param profileType command type
     * @return start command type
     */
    public static ProfileType getStartProfileType(ProfileType profileType) {
        return ProfileTypeStopToStart.toStartProfileType(profileType);
    }
}
