package com.huawei.thor.profiler.agent;

import java.util.List;

/**
 * Source of the GC events reported with each JVM runtime state.
 */
public interface VmCollectorStrategy {
    /**
     * Starts gathering GC events.
     */
    void start();

    /**
     * Stops gathering GC events.
     */
    void stop();

    /**
     * Returns the GC events gathered since the previous call.
     *
     * @return GC events
     */
    List<GcEvent> getGcList();
}
