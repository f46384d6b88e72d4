package com.huawei.r2d2.be.profiling;

/**
 * DISCONNECTED may still be followed by a reconnect. ERROR marks a fatal failure.
 */
public enum ProfilingAgentState {
    /**
     * ProfilingAgent state. "Connected" indicates that ProfilingAgent has connected to JVM.
     */
    CONNECTED,

    /**
     * ProfilingAgent state. "Disconnected" indicates that ProfilingAgent has disconnected to JVM. It does not mean
     * that ProfilingAgent is not able to reconnect.
     */
    DISCONNECTED,

    /**
     * ProfilingAgent state. "Terminated" indicates that ProfilingAgent has terminated.
     */
    TERMINATED,

    /**
     * ProfilingAgent state. "Error" indicates that ProfilingAgent has run into an fatal error.
     */
    ERROR
}
