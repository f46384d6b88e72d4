/*
 * Reads a DBCP connection from the "physicalsConnectId" attribute and follows its pooledConnection
 * and delegatingConnection fields by reflection. It takes the text before the first comma of that
 * connection's string form as the physical connection id and records it on the trace event under
 * group "dbcp", key "physicalsConnectId". The profile event builder is not touched. A missing
 * field or denied access logs a severe message and records an empty string.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;
import com.huawei.thor.profiler.profiling.ext.EventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.util.Map;
import java.util.logging.Logger;

public class DbcpPoolPhysicalsConnectIdConfigEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(DbcpPoolPhysicalsConnectIdConfigEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, DbcpPoolPhysicalsConnectIdConfigEventExtStrategy.class);
    }

    public static DbcpPoolPhysicalsConnectIdConfigEventExtStrategy getInstance() {
        return DbcpPoolPhysicalsConnectIdConfigEventExtStrategy.Holder.INSTANCE;
    }

    private static class Holder {
        private static final DbcpPoolPhysicalsConnectIdConfigEventExtStrategy INSTANCE = new DbcpPoolPhysicalsConnectIdConfigEventExtStrategy();
    }


    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAttributes = event.getExtAttributes();
        Object res = extAttributes.get("physicalsConnectId");
        // Writes to the trace event itself, so the id travels with that event's parameters rather
        // than in the JdbcConnection list.
        event.addParameter("dbcp", "physicalsConnectId", getPhysicalsConnectId(res));

    }

    private <T> String getPhysicalsConnectId(T res) {
        String physicalsConnectId = "";
        try {
            Object pooledConnectionImpl = EventExtContext.getDataByReflect(res, "pooledConnection");
            Object delegatingConnection = EventExtContext.getDataByReflect(pooledConnectionImpl, "delegatingConnection");
            // For example, "conn-7, url=x" gives "conn-7"; text with no comma is kept whole.
            physicalsConnectId = delegatingConnection.toString().split(",")[0];
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.severe("fail to get dbcp physicalsConnectId config, cause:" + e.getMessage());
        }
        // Returns "" only when one of the two caught reflection exceptions occurred.
        return physicalsConnectId;
    }
}
