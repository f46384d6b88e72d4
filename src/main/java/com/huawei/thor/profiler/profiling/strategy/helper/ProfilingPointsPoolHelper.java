/*
 * Builds the connection pool profiling points from two static tables keyed by
 * SupportedPoolInterface. POOL_METHODS lists the methods to profile for each pool class, and
 * HANDLERS turns each of those methods into a ProfiledMethod on that class's point.
 * getProfilingPointsList walks POOL_METHODS in enum order, creating one point per class and
 * letting the class's handler add each method. The per-pool builders assemble the attributes:
 * poolMethod makes the shared "poolType" attribute with its parameters, and connect fills the
 * connection details.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfiledMethod;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.ext.EventExtEnum;
import com.huawei.thor.profiler.profiling.pool.AdvancedPoolProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.pool.SupportedPoolInterface;
import com.huawei.thor.profiler.profiling.strategy.ProfilingHandlerInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Connection pool profiling points for Druid, Hikari, c3p0 and DBCP (commons-pool2), all profiled
 * at once. Each event names its pool in the "poolType" attribute and carries a "connect"
 * parameter (connect or close, owner thread, time, ids); checkouts also carry the pool's
 * configuration in a parameter named after the pool, and the ext strategies add the pool's
 * connections. Connections are checked out on the thread that uses them, so the thread id serves
 * as the session of a c3p0 connection.
 */
public class ProfilingPointsPoolHelper extends ProfilingPointsStrategy {
    /**
     * Expressions evaluated at the profiled call: wall-clock time, the calling thread's name and
     * the calling thread's id.
     */
    private static final String NOW = "String.valueOf(System.currentTimeMillis())";

    private static final String THREAD_NAME = "Thread.currentThread().getName()";

    private static final String SESSION = "String.valueOf(Thread.currentThread().getId())";

    /**
     * EnumMap iterates in SupportedPoolInterface declaration order, so points come out in that
     * order whatever the insertion order was. The lists are filled only by the static block.
     */
    private static final Map<SupportedPoolInterface, List<AdvancedPoolProfiledMethodInfo>> POOL_METHODS =
        new EnumMap<>(SupportedPoolInterface.class);

    /**
     * Every key in POOL_METHODS needs an entry here. getProfilingPointsList calls get without a
     * null check, so a missing handler throws NullPointerException.
     */
    private static final Map<SupportedPoolInterface, Consumer<ProfilingHandlerInfo>> HANDLERS =
        new EnumMap<>(SupportedPoolInterface.class);

    static {
        // Within one pool, registration order is the order of that point's methods; DBCP_POOL
        // registers borrowObject before returnObject.
        put(SupportedPoolInterface.DRUID_DATA_SOURCE, "getConnectionDirect",
            "(J)Lcom/alibaba/druid/pool/DruidPooledConnection;");
        put(SupportedPoolInterface.DRUID_POOLED_CONNECTION, "close", "()V");
        put(SupportedPoolInterface.HIKARI_POOL, "getConnection", "(J)Ljava/sql/Connection;");
        put(SupportedPoolInterface.C3P0_POOL, "checkoutPooledConnection", "()Ljavax/sql/PooledConnection;");
        put(SupportedPoolInterface.C3P0_PROXY_CONNECTION, "close", "()V");
        put(SupportedPoolInterface.DBCP_POOL, "borrowObject", "(J)Ljava/lang/Object;");
        put(SupportedPoolInterface.DBCP_POOL, "returnObject", "(Ljava/lang/Object;)V");
        put(SupportedPoolInterface.DBCP_KEYED_POOL, "returnObject", "(Ljava/lang/Object;Ljava/lang/Object;)V");

        HANDLERS.put(SupportedPoolInterface.DRUID_DATA_SOURCE, info -> add(info, druidCheckout()));
        HANDLERS.put(SupportedPoolInterface.DRUID_POOLED_CONNECTION, info -> add(info, druidClose()));
        HANDLERS.put(SupportedPoolInterface.HIKARI_POOL, info -> add(info, hikariCheckout()));
        HANDLERS.put(SupportedPoolInterface.C3P0_POOL, info -> add(info, c3p0Checkout()));
        HANDLERS.put(SupportedPoolInterface.C3P0_PROXY_CONNECTION, info -> add(info, c3p0Close()));
        // DBCP_POOL has two methods under one handler, so the handler picks the builder by method
        // name. borrowObject is the checkout; any other method is the return, whose pooled object
        // is argument $1.
        HANDLERS.put(SupportedPoolInterface.DBCP_POOL, info -> add(info,
            "borrowObject".equals(info.getAdvancedPoolProfiledMethodInfo().getMethodInfo().getMethod())
                ? dbcpCheckout() : dbcpReturn("$1")));
        // In the keyed pool, returnObject(key, object) carries the pooled object as its second
        // argument, hence $2.
        HANDLERS.put(SupportedPoolInterface.DBCP_KEYED_POOL, info -> add(info, dbcpReturn("$2")));
    }

    private static void put(SupportedPoolInterface key, String method, String signature) {
        // computeIfAbsent creates the list on a pool's first registration, and later calls append
        // to it, so DBCP_POOL ends up with two methods.
        POOL_METHODS.computeIfAbsent(key, item -> new ArrayList<>())
            .add(new AdvancedPoolProfiledMethodInfo(new ProfiledMethodInfo(method, signature)));
    }

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        List<ProfilingPoint> points = new ArrayList<>();
        for (Map.Entry<SupportedPoolInterface, List<AdvancedPoolProfiledMethodInfo>> entry : POOL_METHODS.entrySet()) {
            ProfilingPoint.Builder point = newClassPoint(entry.getKey().getClassName(), profileCommand);
            for (AdvancedPoolProfiledMethodInfo methodInfo : entry.getValue()) {
                // One ProfilingHandlerInfo is created per method. It carries the command's vendor
                // and stack depth, the entry, and the point builder the handler adds to.
                HANDLERS.get(entry.getKey()).accept(new ProfilingHandlerInfo(profileCommand.getVendor(), entry,
                    entry.getKey(), point, methodInfo, profileCommand.getStackDepthNum()));
            }
            // The point is built only after all of its methods have been added.
            points.add(point.build());
        }
        return points;
    }

    /**
     * The template is created by a builder call inside the handler lambda, so each method gets a
     * fresh builder. The name and signature come from the registered method info, which is why the
     * builders below leave them unset.
     */
    private static void add(ProfilingHandlerInfo info, ProfiledMethod.Builder template) {
        ProfiledMethodInfo methodInfo = info.getAdvancedPoolProfiledMethodInfo().getMethodInfo();
        info.getProfilingPoint().addProfiledMethods(template
            .setMethodName(methodInfo.getMethod())
            .setSignature(methodInfo.getSignature()));
    }

    private static Map<String, String> connect(String status, String physicalId, String connectId) {
        // LinkedHashMap keeps the values in insertion order. The status is fixed text, so it
        // becomes a literal, while the other values are expressions. For example, connect("close",
        // h, c) yields connectStatus "\"close\"" followed by the thread, the time, h and c.
        Map<String, String> connect = new LinkedHashMap<>();
        connect.put("connectStatus", literal(status));
        connect.put("connectOwnerThread", THREAD_NAME);
        connect.put("connectedTimeMillis", NOW);
        connect.put("physicalsConnectId", physicalId);
        connect.put("connectId", connectId);
        return connect;
    }

    private static ProfiledMethod.Builder poolMethod(String poolType, EventExtEnum ext, boolean isAfterNeed,
        Map<String, String> connect, Map<String, String> config) {
        // A null connect or config simply leaves that parameter out; c3p0Close passes both as null
        // and so gets a poolType attribute with no parameters. The configuration parameter is
        // keyed by the pool type, for example "druid".
        Map<String, Map<String, String>> parameters = new HashMap<>();
        if (connect != null) {
            parameters.put("connect", connect);
        }
        if (config != null) {
            parameters.put(poolType, config);
        }
        ProfiledMethod.Builder method = ProfiledMethod.newBuilder().setAfterNeed(isAfterNeed)
            .addAttributes(attribute("poolType", literal(poolType), parameters));
        // The ext key is set only when an ext is given.
        if (ext != null) {
            method.setExtKey(ext.getKey());
        }
        return method;
    }

    private static ProfiledMethod.Builder druidCheckout() {
        // Both ids come from the returned connection $_, which is why afterNeed is true below. The
        // identity hash of the connection's holder is the physical id, and the connection's own
        // identity hash is the connect id.
        String holder = "String.valueOf(System.identityHashCode($_.getConnectionHolder()))";
        Map<String, String> config = new LinkedHashMap<>();
        config.put("minIdle", "String.valueOf(this.getMinIdle())");
        config.put("minEvictableIdleTimeMillis", "String.valueOf(this.getMinEvictableIdleTimeMillis())");
        config.put("maxActive", "String.valueOf(this.getMaxActive())");
        return poolMethod("druid", EventExtEnum.DRUID, true,
            connect("connect", holder, "String.valueOf(System.identityHashCode($_))"), config)
            .addAttributes(extAttribute("physicalId", holder))
            .addAttributes(extAttribute("poolConnections", "this.connections"));
    }

    private static ProfiledMethod.Builder druidClose() {
        // On close, the physical id uses the same identity hash expression, applied to
        // this.holder. Nothing here needs the return value, so afterNeed is false.
        String holder = "String.valueOf(System.identityHashCode(this.holder))";
        return poolMethod("druid", EventExtEnum.DRUID, false,
            connect("close", holder, "String.valueOf(System.identityHashCode(this))"), null)
            .addAttributes(extAttribute("physicalId", holder));
    }

    private static ProfiledMethod.Builder hikariCheckout() {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("minimumIdle", "String.valueOf(this.config.getMinimumIdle())");
        config.put("idleTimeout", "String.valueOf(this.config.getIdleTimeout())");
        config.put("maximumPoolSize", "String.valueOf(this.config.getMaximumPoolSize())");
        // Hikari uses the returned connection's identity hash as both ids. The pool's
        // connectionBag.values() is copied into a new CopyOnWriteArrayList, which is passed as the
        // ext attribute.
        return poolMethod("hikari", EventExtEnum.HIKARI, true,
            connect("connect", "String.valueOf(System.identityHashCode($_))",
                "String.valueOf(System.identityHashCode($_))"), config)
            .addAttributes(extAttribute("poolConnections",
                "new java.util.concurrent.CopyOnWriteArrayList(this.connectionBag.values())"));
    }

    private static ProfiledMethod.Builder c3p0Checkout() {
        // The identity hash of the returned pooled connection is the physical id, and the thread
        // id (SESSION) is the connect id.
        String pooled = "String.valueOf(System.identityHashCode($_))";
        return poolMethod("c3p0", EventExtEnum.C3P0, true, connect("connect", pooled, SESSION), null)
            .addAttributes(extAttribute("physicalId", pooled))
            .addAttributes(extAttribute("sessionId", SESSION))
            .addAttributes(extAttribute("poolConnections", "this.rp"));
    }

    private static ProfiledMethod.Builder c3p0Close() {
        // The physical id comes from this.parentPooledConnection. The thread name and time are
        // passed as ext attributes because this event has no connect parameter.
        String pooled = "String.valueOf(System.identityHashCode(this.parentPooledConnection))";
        // the c3p0 ext strategy commits the close event with the "connect" parameter itself
        return poolMethod("c3p0", EventExtEnum.C3P0, false, null, null)
            .addAttributes(extAttribute("physicalId", pooled))
            .addAttributes(extAttribute("sessionId", SESSION))
            .addAttributes(extAttribute("connectOwnerThread", THREAD_NAME))
            .addAttributes(extAttribute("connectedTimeMillis", NOW));
    }

    private static ProfiledMethod.Builder dbcpCheckout() {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("minIdle", "String.valueOf(this.getMinIdle())");
        config.put("minEvictableIdleTimeMillis", "String.valueOf(this.getMinEvictableIdleTimeMillis())");
        config.put("maxTotal", "String.valueOf(this.getMaxTotal())");
        // The borrowed object's identity hash is both the physical id and the connect id.
        // allObjects is copied into a new HashMap for the ext attribute.
        String object = "String.valueOf(System.identityHashCode($_))";
        return poolMethod("dbcp", EventExtEnum.DBCP, true, connect("connect", object, object), config)
            .addAttributes(extAttribute("poolConnections", "new java.util.HashMap(this.allObjects)"));
    }

    private static ProfiledMethod.Builder dbcpReturn(String pooledObject) {
        // pooledObject is the argument expression naming the returned object, $1 or $2; for
        // example, $2 gives String.valueOf(System.identityHashCode($2)).
        String object = "String.valueOf(System.identityHashCode(" + pooledObject + "))";
        // The return uses EventExtEnum.DBCP_URL rather than DBCP and passes the pool object itself
        // as the ext attribute "url".
        return poolMethod("dbcp", EventExtEnum.DBCP_URL, false, connect("close", object, object), null)
            .addAttributes(extAttribute("url", "this"));
    }
}
