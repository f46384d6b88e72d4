/*
 * Keeps one static ProfilerWorker for the agent: activate creates and starts it from the config
 * and Instrumentation, commit forwards method trace events to it while one exists, and deactivate
 * stops it and clears the field. The field is volatile so each method sees the latest assignment
 * made on another thread.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.ActivateMode;
import com.huawei.thor.profiler.ProfilerActivator;
import com.huawei.thor.profiler.util.LogUtil;

import java.lang.instrument.Instrumentation;
import java.util.logging.Logger;

@SuppressWarnings("java:S106")
public class DefaultProfilerActivator implements ProfilerActivator {
    private static final Logger log = Logger.getLogger(DefaultProfilerActivator.class.getName());

    private static volatile ProfilerWorker worker;

    static {
        LogUtil.resetLogger(log, DefaultProfilerActivator.class);
    }

    public static ProfilerWorker getWorker() {
        return worker;
    }

    @Override
    public void activate(ThorAgentConfig config, ActivateMode mode, Instrumentation instrumentation) {
        log.fine("active instrumentation with mode " + mode);
        worker = new ProfilerWorker(config, instrumentation);
        worker.start();
    }

    @Override
    public void deactivate() {
        // The finally block clears the field even when terminate or interrupt throws, so later
        // commits drop events instead of reaching the stopped worker.
        try {
            if (worker != null) {
                worker.terminate();
                worker.interrupt();
                log.info("profiling session is deactivated.");
            }
        } catch (Exception e) {
            log.severe("failed to deactivate profiler. e.getMessage : " + e.getMessage());
            log.fine("failed to deactivate profiler. stack trace : " + e);
        } finally {
            // singleton object
            // 该调用为反激活请求，worker必须为空
            worker = null;
        }
    }

    @Override
    public void commit(MethodTraceEvent event) {
        // Reads the volatile field once into a local so a concurrent deactivate setting it to null
        // between the check and the call cannot cause a NullPointerException; events with no
        // worker are dropped.
        ProfilerWorker current = worker;
        if (current != null) {
            current.commitEvent(event);
        }
    }
}
