/*
 * Tracks C3P0 pool connections as JdbcConnection records, each mapped to the session id that holds
 * it or to "unused", and copies every record into each profile event. A checkout of a pooled
 * connection marks its physical id as in use ("1") under the event's session. A close first emits
 * a synthetic CPU_CONNECT_POOL close event when the closing session matches the stored record,
 * then marks the record unused ("0"). The first checkout also seeds records for the pool's idle
 * connections, read by reflection from its "unused" list. The map and the first-time flag are
 * shared by all threads that deliver C3P0 events.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.agent.TraceEventType;
import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;
import com.huawei.thor.profiler.profiling.ext.EventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class C3P0PoolEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(C3P0PoolEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, C3P0PoolEventExtStrategy.class);
    }

    /**
     * Static and shared by all threads. Because getAndSet runs before the class check, the first
     * checkout event consumes the flag even when its pool is not a BasicResourcePool, so seeding
     * is tried at most once per JVM.
     */
    private static final AtomicBoolean FIRST = new AtomicBoolean(true);

    /**
     * Each record gets a fresh createTime. An update first drops any earlier record for the same
     * physical id, so each physical connection is tracked once.
     */
    private ConcurrentHashMap<JdbcConnection, String> c3p0ConnectionsMap = new ConcurrentHashMap<>();

    /**
     * Holder-class initialisation creates the single instance on first use, and class loading
     * guarantees that only one is built.
     */
    public static C3P0PoolEventExtStrategy getInstance() {
        return C3P0PoolEventExtStrategy.Holder.INSTANCE;
    }

    private static class Holder {
        private static final C3P0PoolEventExtStrategy INSTANCE = new C3P0PoolEventExtStrategy();
    }

    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAttributes = event.getExtAttributes();
        String clazz = event.getClazz();
        String method = event.getMethod();
        // Concatenation turns a missing attribute into the text "null" instead of throwing.
        String physicalId = extAttributes.get("physicalId") + "";
        String sessionId = extAttributes.get("sessionId") + "";
        // The close event must be emitted before updateC3P0Pool, because the update rewrites the
        // session value to "unused", after which no entry would match the closing session.
        if ("com.mchange.v2.c3p0.impl.NewProxyConnection".equals(clazz) && "close()".equals(method)) {
            closeC3P0PoolConnection(event, sessionId, physicalId);
            updateC3P0Pool("unused", physicalId, "0");
        }
        // Seeding runs before the update, so a seeded idle record with the same physical id is
        // removed and replaced by an in-use record tied to this session.
        if ("com.mchange.v2.c3p0.impl.C3P0PooledConnectionPool".equals(clazz) && "checkoutPooledConnection()".equals(method)) {
            startC3P0PoolConnections(extAttributes.get("poolConnections"));
            updateC3P0Pool(sessionId, physicalId, "1");
        }
        // Each event carries a snapshot of every tracked connection, not just the one this call
        // touched.
        profileEvent.addAllJdbcConnection(new ArrayList<>(c3p0ConnectionsMap.keySet()));
    }

    private <R> void startC3P0PoolConnections(R res) {
        if (FIRST.getAndSet(false) && "com.mchange.v2.resourcepool.BasicResourcePool".equals(res.getClass().getName())) {
            try {
                Object unusedConnection = EventExtContext.getDataByReflect(res, "unused");
                List<JdbcConnection> list;
                // Any other collection type seeds nothing and gives no log.
                if (unusedConnection instanceof LinkedList) {
                    list = ((LinkedList<R>) unusedConnection).stream()
                    .map(this::transformToConnection)
                    .collect(Collectors.toList());
                    refreshC3P0ConnectionPool(list);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                log.warning("failed to init C3P0 connection pool");
            }
        }
    }

    private void updateC3P0Pool(String sessionId, String physicalId, String state) {
        // removeIf on the key-set view deletes the matching entries from the map itself.
        c3p0ConnectionsMap.keySet().removeIf(connection -> connection.getPhysicalId().equals(physicalId));
        c3p0ConnectionsMap.put(createConnectionData(physicalId, state), sessionId);
    }

    /**
     * If reflection fails, physicalConnection stays null, and System.identityHashCode(null) is 0,
     * so the record is built with physical id "0".
     */
    private <R> JdbcConnection transformToConnection(R object) {
        Object physicalConnection = null;
        try {
            Field physicalConnectionField = object.getClass().getDeclaredField("physicalConnection");
            physicalConnectionField.setAccessible(true);
            physicalConnection = physicalConnectionField.get(object);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            log.warning("failed to transform connection data");
        }
        // The id is the identity hash in decimal, e.g. 305419896 becomes "305419896"; seeded
        // records always start unused.
        return createConnectionData(Long.toString(System.identityHashCode(physicalConnection)), "0");
    }

    private JdbcConnection createConnectionData(String physicalConnection, String state) {
        return JdbcConnection
        .newBuilder()
        .setPhysicalId(physicalConnection)
        .setCreateTime(String.valueOf(System.currentTimeMillis()))
        .setState(state)
        .build();
    }

    /**
     * Emits one close event per matching entry; each physical id has at most one entry.
     */
    private void closeC3P0PoolConnection(MethodTraceEvent event, String currentSessionId, String physicalId) {
        // Both the physical id and the session must match, so a close coming from a session other
        // than the stored one emits nothing.
        c3p0ConnectionsMap.forEach((jdbcConnectionData, sessionId) -> {
            if (jdbcConnectionData.getPhysicalId().equals(physicalId) && sessionId.equals(currentSessionId)) {
                commitCloseEvent(event);
            }
        });
    }

    /**
     * Builds a fresh CPU_CONNECT_POOL event that copies class, method, stack depth and stack trace
     * from the close call, bypasses filtering, tags poolType c3p0, and puts the close call's ext
     * attributes into a "connect" parameter group with status "close". Missing attributes appear
     * as "null".
     */
    private void commitCloseEvent(MethodTraceEvent methodTraceEvent) {
        MethodTraceEvent event = new MethodTraceEvent();
        event.setType(TraceEventType.CPU_CONNECT_POOL.getValue());
        event.setClazz(methodTraceEvent.getClazz());
        event.setMethod(methodTraceEvent.getMethod());
        event.setIgnoreFilter(true);
        event.setStackDepthNum(methodTraceEvent.getStackDepthNum());
        event.setAttributes(new HashMap<String, String>() {
            {
                put("poolType", "c3p0");
            }
        });
        Map<String, Object> extAttributes = methodTraceEvent.getExtAttributes();
        event.setParameter(new HashMap<String, HashMap<String, String>>() {
            {
                put("connect", new HashMap<String, String>() {
                    {
                        put("connectOwnerThread", extAttributes.get("connectOwnerThread") + "");
                        put("connectStatus", "close");
                        put("physicalsConnectId", extAttributes.get("physicalId") + "");
                        put("connectId", extAttributes.get("sessionId") + "");
                        put("connectedTimeMillis", extAttributes.get("connectedTimeMillis") + "");
                    }
                });
            }
        });
        event.setStackTraceElements(methodTraceEvent.getStackTraceElements());
        event.begin();
        event.commit();
    }

    /**
     * Adds the seeded records with session value "unused", keeping any value already stored for an
     * equal key.
     */
    private void refreshC3P0ConnectionPool(List<JdbcConnection> addedJdbcConnections) {
        addedJdbcConnections.forEach(connection -> {
            if (!c3p0ConnectionsMap.containsKey(connection)) {
                c3p0ConnectionsMap.put(connection, "unused");
            }
        });
    }
}
