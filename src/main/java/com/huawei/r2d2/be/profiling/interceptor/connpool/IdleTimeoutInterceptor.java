/*
 * Suggests an idle-timeout setting for each JVM and pool type, based on the gaps between
 * connection timestamps. Each event that reports a successful connect adds its connectedTimeMillis
 * to a per-JVM, per-type list. Once 51 timestamps are held, they are sorted and turned into 50
 * consecutive gaps. The gaps go, with the pool's configured value, to the inherited histogram and
 * suggestion logic, and both lists for that type are then dropped so sampling restarts. Events are
 * forwarded unchanged down the chain.
 */
package com.huawei.r2d2.be.profiling.interceptor.connpool;

import com.huawei.r2d2.be.profiling.interceptor.chain.InterceptorChain;
import com.huawei.r2d2.be.profiling.pool.PoolConfigs;
import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;
import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

/**
 * chain of responsibility to suggest idle timeout
 **/
@Slf4j
public class IdleTimeoutInterceptor extends AbstractConnPoolSuggestInterceptor {
    /**
     * Maps JVM id to pool type to raw connected timestamps, and grows across calls until a round
     * completes.
     */
    private final Map<String, Map<String, List<Long>>> connectionTimeMap = new HashMap<>();
    /**
     * Maps JVM id to pool type to the gaps between sorted timestamps; it is rebuilt and removed
     * within each completed round.
     */
    private final Map<String, Map<String, List<Long>>> connectionIntervalMap = new HashMap<>();

    @Override
    protected PoolConfigs configItemName() {
        return PoolConfigs.IDLE_TIMEOUT;
    }

    /**
     * collect connected time
     *
     * @param profileEvent profile event object
     * @param biConsumer function to process connected time
     */
    private void collectConnectedTime(ProfileEvent profileEvent, BiConsumer<String, String> biConsumer) {
        Optional.ofNullable(profileEvent.getAttributesMap().get("poolType")).ifPresent(type -> Optional.ofNullable(
                profileEvent.getParameterMap().get("connect"))
                .map(MapVal::getValMap)
                .filter(stringStringMap -> "connect".equals(stringStringMap.get("connectStatus")))
                .map(stringStringMap -> stringStringMap.get("connectedTimeMillis"))
                .ifPresent(connectedTime -> biConsumer.accept(type, connectedTime)));
    }

    @Override
    public List<ProfileEvent> intercept(List<ProfileEvent> response, InterceptorChain<ProfileEvent> interceptorChain,
            String jvm) {
        response.forEach(profileEvent -> {
            collectConnectedTime(profileEvent, (type, connectedTime) -> {
                final Map<String, List<Long>> jvmSamples = connectionTimeMap.computeIfAbsent(jvm, key -> new HashMap<>());
                final List<Long> connectionTimeList = jvmSamples.computeIfAbsent(type, key -> new ArrayList<>());
                try {
                    Long connectedTimeL = Long.valueOf(connectedTime);
                    connectionTimeList.add(connectedTimeL);
                } catch (NumberFormatException e) {
                    // can't do Long.valueOf(string) for string is like "20.0"
                    log.warn("parse String {} to Long failed!", connectedTime);
                }
                // 51 timestamps give SAMPLE_SIZE (50) gaps; a value that failed to parse did not
                // grow the list, so the check just waits for more events.
                if (connectionTimeList.size() >= SAMPLE_SIZE + 1) {
                    final Map<String, List<Long>> jvmIntervals = connectionIntervalMap.computeIfAbsent(jvm, key -> new HashMap<>());
                    final List<Long> intervalList = jvmIntervals.computeIfAbsent(type, key -> new ArrayList<>(SAMPLE_SIZE));
                    intervalList.clear();
                    Collections.sort(connectionTimeList);
                    // Walks the sorted list from the end, so gaps come out newest-first and are
                    // never negative, e.g. times 100, 130, 200 give gaps 70 then 30.
                    for (int i = connectionTimeList.size() - 1; i > 0; i--) {
                        long interval = connectionTimeList.get(i) - connectionTimeList.get(i - 1);
                        intervalList.add(interval);
                    }
                    // The configured value is read from the current event only; if that event
                    // lacks the pool's config map or key, no suggestion is made, but the samples
                    // below are still discarded.
                    Optional.ofNullable(profileEvent.getParameterMap().get(type)).map(MapVal::getValMap)
                            .map(config -> config.get(getConfigKey(convertName(type))))
                            .ifPresent(stored -> doStatisticsAndSuggest(intervalList, jvm, type, stored));
                    // delete all connections and get new messages
                    jvmIntervals.remove(type);
                    jvmSamples.remove(type);
                }
            });
        });
        return interceptorChain.intercept(response, jvm);
    }

    @Override
    public void init(ProfileRequest request) {

    }

    @Override
    public void clear(String jvm) {
        this.connectionTimeMap.remove(jvm);
        this.connectionIntervalMap.remove(jvm);
    }
}
