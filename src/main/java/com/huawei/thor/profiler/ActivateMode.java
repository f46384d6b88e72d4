/*
 * Passed to ProfilerActivator.activate as its mode argument; the constants carry no data.
 */
package com.huawei.thor.profiler;

/**
 * How the agent was brought into the JVM: at start-up (premain) or by attaching (agentmain).
 */
public enum ActivateMode {
    STARTUP,
    ATTACH
}
