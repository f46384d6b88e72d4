package com.huawei.thor.profiler.profiling.ext;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.ProfileEvent;

/**
 * Adds the pool-specific data of a trace event to the event message.
 */
public interface EventExtStrategy {
    /**
     * Handles one event that carries this strategy's ext key.
     *
     * @param event trace event with its ext attributes
     * @param profileEvent event message being built
     */
    void handleEvent(MethodTraceEvent event, ProfileEvent.Builder profileEvent);
}
