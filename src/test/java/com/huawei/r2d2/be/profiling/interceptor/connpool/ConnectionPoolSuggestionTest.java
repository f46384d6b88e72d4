/*
 * Runs one connection pool interceptor through an InterceptorChainImpl over a batch of druid pool
 * events under a JVM key, then reads the result from the SuggestionQueue singleton. Each event
 * carries the sampled connect values, the pool's own druid settings (minIdle 8,
 * minEvictableIdleTimeMillis 1800000) and the live JDBC connections. The queue is shared, so each
 * test checks the key of the suggestion it takes.
 */
package com.huawei.r2d2.be.profiling.interceptor.connpool;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChainImpl;
import com.huawei.r2d2.be.profiling.suggest.SuggestionQueue;
import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The connection pool rules: once enough pool events have been seen, the sampled values are
 * compared with the pool's own setting carried by the events, and a far-off setting is suggested.
 */
@Timeout(value = 10, unit = TimeUnit.SECONDS)
class ConnectionPoolSuggestionTest {
    @Test
    void idleTimeoutFarAboveTheReuseIntervalsIsSuggested() {
        InterceptorChainImpl<ProfileEvent> chain = new InterceptorChainImpl<>(List.of(new IdleTimeoutInterceptor()));
        List<ProfileEvent> events = new ArrayList<>();
        // There are 51 events, with connected times rising from 1000 to 6000 ms in steps of 100.
        for (int i = 0; i <= 50; i++) {
            events.add(druidEvent(Map.of("connectStatus", "connect", "connectedTimeMillis", String.valueOf(1000 + i * 100)),
                List.of()));
        }

        chain.intercept(events, "jvm-idle");

        // orElseThrow fails the test when the chain queued no suggestion.
        SuggestionQueue.SuggestKeyVal suggestion = SuggestionQueue.getInstance().getSuggest().orElseThrow();
        assertThat(suggestion.getKey()).isEqualTo("jvm-idle");
        assertThat(suggestion.getVal().getSubLabel()).isEqualTo("druid");
        assertThat(suggestion.getVal().getSuggestion()).isEqualTo("[100.0, 100.0]:1.0;");
    }

    @Test
    void minimumIdleFarAboveTheConnectionsInUseIsSuggested() {
        InterceptorChainImpl<ProfileEvent> chain = new InterceptorChainImpl<>(List.of(new MinimumIdleInterceptor()));
        List<ProfileEvent> events = new ArrayList<>();
        // There are 100 events, each with two connections in states "1" and "2".
        for (int i = 0; i < 100; i++) {
            events.add(druidEvent(Map.of("connectStatus", "connect"), List.of(connection("1"), connection("2"))));
        }

        chain.intercept(events, "jvm-min-idle");

        SuggestionQueue.SuggestKeyVal suggestion = SuggestionQueue.getInstance().getSuggest().orElseThrow();
        assertThat(suggestion.getKey()).isEqualTo("jvm-min-idle");
        // This interceptor's suggestion carries label 4.
        assertThat(suggestion.getVal().getLabel()).isEqualTo(4);
        assertThat(suggestion.getVal().getSuggestion()).isEqualTo("[1.0, 1.0]:1.0;");
    }

    private static ProfileEvent druidEvent(Map<String, String> connect, List<JdbcConnection> connections) {
        return ProfileEvent.newBuilder().setClassName("com.alibaba.druid.pool.DruidDataSource")
            .setMethodName("getConnectionDirect(long)").putAttributes("poolType", "druid")
            .putParameter("connect", MapVal.newBuilder().putAllVal(connect).build())
            .putParameter("druid", MapVal.newBuilder().putVal("minIdle", "8")
                .putVal("minEvictableIdleTimeMillis", "1800000").build())
            .addAllJdbcConnection(connections).build();
    }

    private static JdbcConnection connection(String state) {
        // Each connection's physical id is "p" plus its state, for example p1 and p2.
        return JdbcConnection.newBuilder().setPhysicalId("p" + state).setCreateTime("1").setState(state).build();
    }
}
