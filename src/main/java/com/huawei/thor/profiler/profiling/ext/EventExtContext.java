/*
 * Sends a traced method event to the connection-pool strategy that matches its ext key, and gives
 * those strategies a reflection helper for reading private fields. handleExt returns at once when
 * the event has no ext key, logs when the ext attributes are absent, and otherwise maps the key
 * through EventExtEnum.of and getEventExt to a singleton strategy, whose handleEvent then runs. A
 * key that resolves to no enum value, or to a value without a case, is skipped silently.
 */
package com.huawei.thor.profiler.profiling.ext;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.pool.C3P0PoolEventExtStrategy;
import com.huawei.thor.profiler.profiling.ext.pool.DbcpPoolEventExtStrategy;
import com.huawei.thor.profiler.profiling.ext.pool.DbcpPoolPhysicalsConnectIdConfigEventExtStrategy;
import com.huawei.thor.profiler.profiling.ext.pool.DbcpPoolUrlConfigEventExtStrategy;
import com.huawei.thor.profiler.profiling.ext.pool.DruidPoolEventExtStrategy;
import com.huawei.thor.profiler.profiling.ext.pool.HikariPoolEventExtStrategy;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class EventExtContext {
    private static final Logger log = Logger.getLogger(EventExtContext.class.getName());

    static {
        LogUtil.resetLogger(log, EventExtContext.class);
    }

    /**
     * Runs on the caller's thread. The chosen strategy writes into the given builder or, for the
     * two DBCP config keys, into the event's own parameters.
     */
    public static void handleExt(MethodTraceEvent event, ProfileEvent.Builder profileEvent) {
        String extKey = event.getExtKey();
        if (extKey == null) {
            return;
        }
        final Map<String, Object> extAttributes = event.getExtAttributes();

        if (extAttributes != null && !extAttributes.isEmpty()) {
            Optional<EventExtEnum> optional = EventExtEnum.of(extKey);
            // 根据事件名字获取对应的处理类 如果为空则不处理
            optional.flatMap(EventExtContext::getEventExt)
            .ifPresent(ext -> ext.handleEvent(event, profileEvent));
        } else {
            // Reached for an empty map as well as a null one; no strategy runs in either case.
            log.severe("extAttributes is null");
        }
    }

    /**
     * The pool strategies use this to read private fields of pool objects. Reflection errors
     * propagate to them, and a null res throws NullPointerException at getClass.
     */
    public static <T> Object getDataByReflect(T res, String fieldName)
    throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only the runtime class, so a field inherited from a superclass
        // raises NoSuchFieldException.
        Field field = res.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(res);
    }

    /**
     * Every case returns a lazily created singleton, so the state kept by the C3P0 and Druid
     * strategies is shared by all events of that key.
     */
    private static Optional<EventExtStrategy> getEventExt(EventExtEnum extKey) {
        switch (extKey) {
        case DRUID:
            return Optional.of(DruidPoolEventExtStrategy.getInstance());
        case C3P0:
            return Optional.of(C3P0PoolEventExtStrategy.getInstance());
            case DBCP:
                return Optional.of(DbcpPoolEventExtStrategy.getInstance());
            case DBCP_URL:
                return Optional.of(DbcpPoolUrlConfigEventExtStrategy.getInstance());
            case DBCP_PHYSICALS_CONNECT_ID:
                return Optional.of(DbcpPoolPhysicalsConnectIdConfigEventExtStrategy.getInstance());
            case HIKARI:
                return Optional.of(HikariPoolEventExtStrategy.getInstance());
        default:
            return Optional.empty();
        }
    }
}
