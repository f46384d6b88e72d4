/*
 * Callback that ProfilingAgentNetworkMonitor calls when an agent session is missing after the
 * delay.
 */
package com.huawei.r2d2.be.profiling.network;

public interface ProfilingAgentNetworkErrorListener {
    void onError();
}
