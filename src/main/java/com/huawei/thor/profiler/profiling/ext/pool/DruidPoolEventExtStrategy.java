/*
 * Tracks Druid pool connections as a list of JdbcConnection records and attaches the whole list to
 * every profile event. A close on DruidPooledConnection sets the record for the event's physical
 * id to unused ("0"). A getConnectionDirect(long) call on DruidDataSource first seeds records from
 * the pool's holder array, then sets that physical id to in use ("1"). In both cases the record is
 * added if it is not already there. The list and the captured holder array live in the singleton,
 * so all threads share them.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class DruidPoolEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(DruidPoolEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, DruidPoolEventExtStrategy.class);
    }

    /**
     * Captured from the first Object[] attribute and never replaced. Later seeding rescans this
     * copy, so holders placed in the pool's array afterwards are not seen.
     */
    private ArrayList<Object> connectionHolders;

    /**
     * Copy-on-write lets handleEvent hand the list to the builder while other threads replace or
     * add elements.
     */
    private CopyOnWriteArrayList<JdbcConnection> jdbcConnections = new CopyOnWriteArrayList<>();

    public static DruidPoolEventExtStrategy getInstance() {
        return DruidPoolEventExtStrategy.Holder.INSTANCE;
    }

    private static class Holder {
        private static final DruidPoolEventExtStrategy INSTANCE = new DruidPoolEventExtStrategy();
    }

    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAttributes = event.getExtAttributes();
        String clazz = event.getClazz();
        String method = event.getMethod();
        // A missing attribute becomes the text "null".
        String physicalId = extAttributes.get("physicalId") + "";
        if ("com.alibaba.druid.pool.DruidPooledConnection".equals(clazz) && "close()".equals(method)) {
            updateJdbcConnections(physicalId, "0");
        }
        if ("com.alibaba.druid.pool.DruidDataSource".equals(clazz)
            && "getConnectionDirect(long)".equals(method)) {
            // Seeding first means a seeded record with the same physical id is the one switched to
            // "1" instead of a duplicate being added.
            refreshDruidPoolConnection(extAttributes.get("poolConnections"));
            updateJdbcConnections(physicalId, "1");
        }
        // Each event receives every tracked record, not only the one this call changed.
        profileEvent.addAllJdbcConnection(jdbcConnections);
    }

    /**
     * Synchronized so that concurrent updates do not both miss an existing id and add two records
     * for it.
     */
    private synchronized void updateJdbcConnections(String physicalId, String state) {
        boolean isExisted = false;
        // Only the first record with a matching id is updated.
        for (JdbcConnection jdbcConnection : jdbcConnections) {
            if (jdbcConnection.getPhysicalId().equals(physicalId)) {
                // messages are immutable, so the entry is replaced by an updated copy
                jdbcConnections.set(jdbcConnections.indexOf(jdbcConnection),
                    jdbcConnection.toBuilder().setState(state).build());
                isExisted = true;
                break;
            }
        }
        // A new record uses the current time as createTime, e.g. the first checkout of id "42"
        // adds {42, state 1, now}.
        if (!isExisted) {
            JdbcConnection jdbcConnectionData = JdbcConnection
                .newBuilder()
                .setPhysicalId(physicalId)
                .setState(state)
                .setCreateTime(String.valueOf(System.currentTimeMillis()))
                .build();
            jdbcConnections.add(jdbcConnectionData);
        }
    }

    private <R> void refreshDruidPoolConnection(R res) {
        // A null or non-array attribute leaves connectionHolders null, so this call seeds nothing
        // and a later event can still capture an array.
        if (connectionHolders == null && (res instanceof Object[])) {
            connectionHolders = new ArrayList<>(Arrays.asList((Object[]) res));
        }
        if (connectionHolders == null) {
            return;
        }
        for (Object holder : connectionHolders) {
            // Empty slots in the captured array are skipped.
            if (holder == null) {
                continue;
            }
            try {
                boolean isMatch = jdbcConnections.stream()
                    .anyMatch(connection -> connection.getPhysicalId().equals(String.valueOf(holder.hashCode())));
                if (!isMatch) {
                    // The field is looked up on the holder's own class; if it is missing, a
                    // warning is logged and the loop moves on to the next holder.
                    Field lastActiveTimeMillisField = holder.getClass().getDeclaredField("lastActiveTimeMillis");
                    lastActiveTimeMillisField.setAccessible(true);
                    Object lastActiveTimeMillis = lastActiveTimeMillisField.get(holder);
                    JdbcConnection.Builder jdbcConnectionData = JdbcConnection.newBuilder();
                    // Seeded records take the holder's lastActiveTimeMillis as their creation
                    // time, not the current time.
                    jdbcConnectionData.setCreateTime(lastActiveTimeMillis.toString());
                    // The seeded id is the holder's identity hash in decimal, and the record
                    // starts unused.
                    jdbcConnectionData.setPhysicalId(String.valueOf(System.identityHashCode(holder)));
                    jdbcConnectionData.setState("0");
                    jdbcConnections.add(jdbcConnectionData.build());
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                log.warning("failed to update druid connection pool");
            }
        }
    }
}
