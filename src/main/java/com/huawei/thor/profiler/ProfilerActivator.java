package com.huawei.thor.profiler;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.agent.ThorAgentConfig;

import java.lang.instrument.Instrumentation;

/**
 * Entry point of the profiler loaded through the profiler class loader. The agent talks to it only
 * through this interface, which lives on the boot class path beside the agent.
 */
public interface ProfilerActivator {
    /**
     * Starts profiling for the given agent configuration.
     *
     * @param config agent configuration
     * @param mode how the agent was loaded
     * @param instrumentation JVM instrumentation service
     */
    void activate(ThorAgentConfig config, ActivateMode mode, Instrumentation instrumentation);

    /**
     * Stops profiling and releases the resources of the activation.
     */
    void deactivate();

    /**
     * Hands a finished trace event from instrumented code to the profiler.
     *
     * @param event finished event
     */
    void commit(MethodTraceEvent event);
}
