/*
 * Finds the JDBC URL of a commons-pool2 object pool passed in the "url" attribute and records it
 * on the trace event under group "dbcp", key "url". The parsing path depends on the event class.
 * For GenericKeyedObjectPool the URL is cut from the text of factory.pcMap. For any other class it
 * is read from factory.cpds.url when the factory declares cpds, and otherwise cut from the text of
 * allObjects. Reflection or parsing failures log a severe message and leave the URL empty.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;
import com.huawei.thor.profiler.profiling.ext.EventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.logging.Logger;

public class DbcpPoolUrlConfigEventExtStrategy implements EventExtStrategy {
    private static final Logger log = Logger.getLogger(DbcpPoolUrlConfigEventExtStrategy.class.getName());

    static {
        LogUtil.resetLogger(log, DbcpPoolUrlConfigEventExtStrategy.class);
    }

    public static DbcpPoolUrlConfigEventExtStrategy getInstance() {
        return DbcpPoolUrlConfigEventExtStrategy.Holder.INSTANCE;
    }

    private static class Holder {
        private static final DbcpPoolUrlConfigEventExtStrategy INSTANCE = new DbcpPoolUrlConfigEventExtStrategy();
    }


    @Override
    public void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        Map<String, Object> extAttributes = event.getExtAttributes();
        // 按连接池类型分别获取URL
        Object res = extAttributes.get("url");
        String url = "";
        // A null class or any class other than the keyed pool takes the GenericObjectPool path.
        if ("org.apache.commons.pool2.impl.GenericKeyedObjectPool".equals(event.getClazz())) {
            url = getUrl(res);
        } else {
            url = getUrlForGenericObjectPool(res);
        }
        // Stored on the trace event, not in the profile event builder.
        event.addParameter("dbcp", "url", url);
    }

    private <T> String getUrl(T res) {
        String url = "";
        try {
            Object factory = EventExtContext.getDataByReflect(res, "factory");
            Object pcMap = EventExtContext.getDataByReflect(factory, "pcMap");
            // Takes the third comma-separated piece and the text after its first "=", e.g. "a, b,
            // url=jdbc:x" gives "jdbc:x". Too few pieces throw ArrayIndexOutOfBoundsException,
            // which is caught below and leaves the URL empty.
            url = pcMap.toString().split(",")[2].split("=")[1];
        } catch (NoSuchFieldException | IllegalAccessException | ArrayIndexOutOfBoundsException e) {
            log.severe("fail to get dbcp url config, cause:" + e.getMessage());
        }
        return url;
    }

    /**
     * Prefers the data source's url field and parses allObjects only when the factory's own class
     * declares no cpds field.
     */
    private <T> String getUrlForGenericObjectPool(T res) {
        String url = "";
        try {
            Object factory = EventExtContext.getDataByReflect(res, "factory");
            Field[] fields = factory.getClass().getDeclaredFields();
            boolean isEqual = false;
            for (Field field : fields) {
                // Scanning the declared fields avoids a NoSuchFieldException, so a factory without
                // cpds falls through to the allObjects parse.
                if ("cpds".equals(field.getName())) {
                    isEqual = true;
                    break;
                }
            }
            if (isEqual) {
                Object cpds = EventExtContext.getDataByReflect(factory, "cpds");
                Object urlReflect = EventExtContext.getDataByReflect(cpds, "url");
                url = urlReflect.toString();
                // Returning here skips the text parse of allObjects.
                return url;
            }
            Object allObjects = EventExtContext.getDataByReflect(res, "allObjects");
            // Second comma-separated piece after "URL=", e.g. "a, URL=jdbc:x" gives "jdbc:x". A
            // missing marker throws an ArrayIndexOutOfBoundsException, caught below, leaving the URL empty.
            url = allObjects.toString().split(",")[1].split("URL=")[1];
        } catch (NoSuchFieldException | IllegalAccessException | ArrayIndexOutOfBoundsException e) {
            log.severe("fail to get dbcp url config, cause:" + e.getMessage());
        }
        return url;
    }
}
