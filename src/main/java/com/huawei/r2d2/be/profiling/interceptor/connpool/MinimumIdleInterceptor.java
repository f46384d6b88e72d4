/*
 * Suggests a minimum-idle setting for each JVM and pool type, based on how many connections are in
 * use over time. Each event with a poolType attribute, a connection list and a method name adds
 * one count of its connections in state "1". After 100 counts, the list and the pool's configured
 * value go to the inherited histogram and suggestion logic, and the list is dropped so sampling
 * restarts. Events are forwarded unchanged down the chain.
 */
package com.huawei.r2d2.be.profiling.interceptor.connpool;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.profiling.pool.PoolConfigs;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.ProfileEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * chain of responsibility to suggest minimum idle number of connections
 **/
@Slf4j
public class MinimumIdleInterceptor extends AbstractConnPoolSuggestInterceptor {
    /**
     * Maps JVM id to pool type to the collected in-use counts.
     */
    private final Map<String, Map<String, List<Long>>> samplingMap = new HashMap<>();

    @Override
    public List<ProfileEvent> intercept(List<ProfileEvent> response, InterceptorChain<ProfileEvent> interceptorChain,
            String jvm) {
        response.forEach(profileEvent -> {
            Optional.ofNullable(profileEvent.getAttributesMap().get("poolType")).ifPresent(type -> {
                Optional.ofNullable(profileEvent.getJdbcConnectionList()).ifPresent(jdbcConnections -> {
                    Optional.ofNullable(profileEvent.getMethodName()).ifPresent(methodName -> {
                        // The configured value is looked up for each event, so only the event that
                        // completes a round decides whether a suggestion is made.
                        this.handleSuggest(jvm, type, jdbcConnections, Optional.ofNullable(profileEvent.getParameterMap()
                                .get(type)).map(config -> config.getValMap().get(getConfigKey(convertName(type)))));
                    });
                });
            });
        });
        return interceptorChain.intercept(response, jvm);
    }

    /**
     * handle data
     *
     * @param jvm jvm id
     * @param type pool type
     * @param jdbcConnections connection list
     * @param stored the pool's configured minimum idle, when the event carries the pool config
     */
    private void handleSuggest(String jvm, String type, List<JdbcConnection> jdbcConnections, Optional<String> stored) {
        final Map<String, List<Long>> typeSampling = samplingMap.computeIfAbsent(jvm, key -> new HashMap<>());
        // sample inUse number
        final List<Long> inUseList = typeSampling.computeIfAbsent(type, key -> new ArrayList<>());
        // An empty connection list adds no sample, so it is never counted as zero in use; e.g.
        // five connections with three in state "1" add 3.
        if (!jdbcConnections.isEmpty()) {
            long connectedNum = jdbcConnections.stream().filter(conn -> "1".equals(conn.getState())).count();
            inUseList.add(connectedNum);
        }
        // Fires at 100 samples (SAMPLE_SIZE * 2); the list is removed even when no configured
        // value is present, and the next event starts a fresh one.
        if (inUseList.size() >= SAMPLE_SIZE * 2) {
            stored.ifPresent(value -> doStatisticsAndSuggest(inUseList, jvm, type, value));
            // sample count exceeds limits
            typeSampling.remove(type);
        }
    }

    @Override
    protected PoolConfigs configItemName() {
        return PoolConfigs.MINIMUM_IDLE;
    }

    @Override
    public void init(ProfileRequest request) {

    }

    @Override
    public void clear(String jvm) {
        // release the samples kept for this jvm
        this.samplingMap.remove(jvm);
    }
}
