/*
 * Builds JdbcConnection records for a DBCP pool from the "poolConnections" attribute on every
 * event and adds them to the profile event, keeping no state between calls. Each map entry is
 * turned into one record by reflection: the physical id comes from the key's pooledConnection
 * chain when present, or else from the hash of the value's wrapped object. The state and creation
 * time are read from the value.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;
import com.huawei.thor.profiler.profiling.ext.EventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class DbcpPoolEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(DbcpPoolEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, DbcpPoolEventExtStrategy.class);
    }

    public static DbcpPoolEventExtStrategy getInstance() {
        return DbcpPoolEventExtStrategy.Holder.INSTANCE;
    }

    private static class Holder {
        private static final DbcpPoolEventExtStrategy INSTANCE = new DbcpPoolEventExtStrategy();
    }

    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAttributes = event.getExtAttributes();
        profileEvent.addAllJdbcConnection(createJdbcConnections(extAttributes.get("poolConnections")));
    }

    /**
     * A null attribute or any type other than HashMap yields an empty list, so nothing is added.
     */
    private <E> ArrayList<JdbcConnection> createJdbcConnections(E originalConnections) {
        ArrayList<JdbcConnection> jdbcConnections = new ArrayList<>();
        if ((originalConnections instanceof HashMap<?, ?>)) {
            HashMap<?, ?> dbcpConnectionMap = (HashMap<?, ?>) originalConnections;
            if (!dbcpConnectionMap.isEmpty()) {
                dbcpConnectionMap.forEach((key, value) -> jdbcConnections.add(makeDbcpConnections(key, value)));
            }
        }
        return jdbcConnections;
    }

    private <T> JdbcConnection makeDbcpConnections(T key, T value) {
        JdbcConnection.Builder jdbcConnection = JdbcConnection.newBuilder();
        try {
            // The field scan looks only at the key's own class and chooses the id source without
            // throwing NoSuchFieldException.
            Field[] fields = key.getClass().getDeclaredFields();
            boolean isDbcpConnection = false;
            for (Field field : fields) {
                if ("pooledConnection".equals(field.getName())) {
                    isDbcpConnection = true;
                    break;
                }
            }
            if (isDbcpConnection) {
                Object pooledConnectionReflect = EventExtContext.getDataByReflect(key, "pooledConnection");
                Object delegatingConnectionReflect = EventExtContext.getDataByReflect(pooledConnectionReflect, "delegatingConnection");
                // Keeps the text before the first comma, e.g. "conn-7, url=x" gives "conn-7"; text
                // without a comma is kept whole.
                jdbcConnection.setPhysicalId(delegatingConnectionReflect.toString().split(",")[0]);
            } else {
                // Uses hashCode, not the identity hash, of the wrapped object.
                jdbcConnection.setPhysicalId(String.valueOf(EventExtContext.getDataByReflect(value, "object").hashCode()));
            }
            // Any state text containing ALLOCATED gives "1"; every other state gives "0".
            if (EventExtContext.getDataByReflect(value, "state").toString().contains("ALLOCATED")) {
                jdbcConnection.setState("1");
            } else {
                jdbcConnection.setState("0");
            }
            jdbcConnection.setCreateTime(EventExtContext.getDataByReflect(value, "createTime").toString());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The record is still built: values set before the failing lookup remain, and later
            // fields keep builder defaults.
            log.warning("failed to transform connection data");
        }
        return jdbcConnection.build();
    }

}
