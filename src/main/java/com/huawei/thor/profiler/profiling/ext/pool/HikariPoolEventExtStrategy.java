/*
 * Turns the pool connection list carried in a trace event's extended attributes into
 * JdbcConnection messages and appends them to the profile event being built. handleEvent takes the
 * "poolConnections" entry, and createJdbcConnections accepts it only when it is a
 * CopyOnWriteArrayList. makeHikariConnections then reads each entry's private fields by reflection
 * to fill the state, physical id and creation time. One shared instance is handed out through a
 * lazily initialised holder.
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
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * 类描述：海力的连接池策略
 *
 */
public class HikariPoolEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(HikariPoolEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, HikariPoolEventExtStrategy.class);
    }

    /**
     * 描述: 获取单例
     *
     */
    public static HikariPoolEventExtStrategy getInstance() {
        return HikariPoolEventExtStrategy.Holder.INSTANCE;
    }

    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAtt = event.getExtAttributes();
        profileEvent.addAllJdbcConnection(createJdbcConnections(extAtt.get("poolConnections")));
    }

    private <E> ArrayList<JdbcConnection> createJdbcConnections(E originalConnections) {
        ArrayList<JdbcConnection> hikariJdbcConnections = new ArrayList<>();
        // Any other type, including null, is ignored, so handleEvent adds no connections instead
        // of failing.
        if (originalConnections instanceof CopyOnWriteArrayList) {
            CopyOnWriteArrayList<?> hikariConnectionList = (CopyOnWriteArrayList) originalConnections;
            if (!hikariConnectionList.isEmpty()) {
                hikariConnectionList.forEach(connection -> hikariJdbcConnections.add(makeHikariConnections(connection)));
            }
        }
        return hikariJdbcConnections;
    }

    private <E> JdbcConnection makeHikariConnections(E originalConnections) {
        JdbcConnection.Builder jdbcConnection = JdbcConnection.newBuilder();
        try {
            jdbcConnection.setState(EventExtContext.getDataByReflect(originalConnections, "state").toString());
            jdbcConnection.setPhysicalId(createPhysicalId(EventExtContext.getDataByReflect(originalConnections, "connection")));
            // getDeclaredField sees only fields declared on the entry's own class, not inherited
            // ones; a missing field throws NoSuchFieldException, which is caught below and leaves
            // the later builder fields unset.
            Field connection = originalConnections.getClass().getDeclaredField("connection");
            connection.setAccessible(true);
            Field[] fields = connection.get(originalConnections).getClass().getDeclaredFields();
            boolean isHikariConnection = false;
            // The wrapped connection's class is scanned first so that a connection without a
            // connectionCreationTimeMillis field takes the "null" text path instead of throwing.
            for (Field field : fields) {
                if ("connectionCreationTimeMillis".equals(field.getName())) {
                    isHikariConnection = true;
                    break;
                }
            }
            if (isHikariConnection) {
                Field connectionCreationTimeMillis = connection.get(originalConnections).getClass().getDeclaredField("connectionCreationTimeMillis");
                connectionCreationTimeMillis.setAccessible(true);
                jdbcConnection.setCreateTime(connectionCreationTimeMillis.get(connection.get(originalConnections)).toString());
            } else {
                jdbcConnection.setCreateTime("null");
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.warning("failed to transform connection data");
        }
        return jdbcConnection.build();
    }

    /**
     * 获取ip地址和端口
     *
     * @param connectionName 连接
     * @return java.lang.String
     */
    private static <T> String createPhysicalId(T connectionName) {
        // A name containing "h2" keeps the text before its first colon. Any other name keeps the
        // text after its first "@", e.g. "pool@host:3306" gives "host:3306". A name with no "@" is
        // returned whole, since indexOf yields -1 and -1 + 1 is 0.
        return connectionName.toString().contains("h2")
            ? connectionName.toString().substring(0, connectionName.toString().indexOf(":"))
            : connectionName.toString().substring(connectionName.toString().indexOf("@") + 1);
    }

    /**
     * The JVM creates INSTANCE when Holder is first initialised, on the first getInstance call,
     * and class initialisation runs that only once even under concurrent calls.
     */
    private static class Holder {
        private static final HikariPoolEventExtStrategy INSTANCE = new HikariPoolEventExtStrategy();
    }
}
