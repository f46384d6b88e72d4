/*
 * Lambda-friendly callback keyed by the vm id string rather than by a vm object.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.message.VmState;

/**
 * Notified when a monitored virtual machine changes its state.
 */
@FunctionalInterface
public interface MonitoredVmListener {
    void onStateChange(String vid, VmState state);
}
