package com.huawei.r2d2.be.profiling;

/**
 * Receives each ProfilingAgent state change, with a message describing it.
 */
public interface ProfilingAgentListener {

    /**
     * State changed listener callback.
     *
     * @param newState new state of ProfilingAgent
     * @param message additional information about the event
     */
    void onStateChanged(ProfilingAgentState newState, String message);
}
