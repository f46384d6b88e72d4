/*
 * start registers a setting with a consumer for batches of counters and a listener for state
 * changes; stop ends monitoring for one vm id.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.message.MonitorSetting;
import com.huawei.thor.guardian.message.VmCounter;

import java.util.List;
import java.util.function.Consumer;

/**
 * Monitors the performance counters of local virtual machines.
 */
public interface VmMonitor {
    void start(MonitorSetting setting, Consumer<List<VmCounter>> consumer, MonitoredVmListener listener);

    void stop(String vid);
}
