/*
 * Watches local HotSpot JVMs through the jvmstat API and forwards matching performance counters
 * and state changes to subscribers registered per VM. start opens a MonitoredVm at the setting's
 * interval, lazily attaching one shared MonitoredHost for localhost. It then stores the counter
 * pattern, consumer and state listener in maps keyed by the vid string. The shared VM listener
 * reads those maps on each update to push VmCounter lists, while the host listener turns
 * terminated and active pid sets into state callbacks. stop clears a VM's entries and detaches the
 * host once no VM monitor remains.
 */
package com.huawei.thor.guardian.monitor;

import com.huawei.thor.guardian.message.MonitorSetting;
import com.huawei.thor.guardian.message.VmCounter;
import com.huawei.thor.guardian.message.VmState;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import sun.jvmstat.monitor.Monitor;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.VmIdentifier;
import sun.jvmstat.monitor.event.HostEvent;
import sun.jvmstat.monitor.event.HostListener;
import sun.jvmstat.monitor.event.MonitorStatusChangeEvent;
import sun.jvmstat.monitor.event.VmEvent;
import sun.jvmstat.monitor.event.VmListener;
import sun.jvmstat.monitor.event.VmStatusChangeEvent;

/**
 * hotspot virtual machine monitor.
 */
@Slf4j
public class HotspotVmMonitor implements VmMonitor {

    /**
     * All four maps share the vid string as key, but event handlers rebuild it from the decimal
     * local VM id, so entries are only found when the vid was given in that form, e.g. "1234".
     */
    private Map<String, MonitoredVm> monitoredVms = new ConcurrentHashMap<>();
    private Map<String, MonitoredVmListener> monitoredVmListeners = new ConcurrentHashMap<>();
    private Map<String, Consumer<List<VmCounter>>> counterSubscribers = new ConcurrentHashMap<>();
    private Map<String, String> monitoredCounters = new ConcurrentHashMap<>();
    private MonitoredHost monitoredHost;

    /**
     * One instance serves the whole host so that removeHostListener can detach the same reference
     * that was added.
     */
    private HostListener hostListenerPrototype = new HostListener() {
        public void vmStatusChanged(VmStatusChangeEvent event) {
            // Terminated pids are reported before active ones, and only pids with a registered
            // listener get a callback.
            updateTargetVmStatesInBatch(event.getTerminated(), VmState.TERMINATED);
            updateTargetVmStatesInBatch(event.getActive(), VmState.RUNNING);
        }
        public void disconnected(HostEvent event) {
            log.info("host is disconnected.");
        }
    };

    /**
     * One shared instance is added to every MonitoredVm; stopMonitoring removes it by this same
     * reference.
     */
    private VmListener vmListenerPrototype = new VmListener() {
        public void monitorStatusChanged(MonitorStatusChangeEvent event) {
        }

        public void monitorsUpdated(VmEvent event) {
            // A local id of 1234 becomes the key "1234", matching how start stored the entries.
            String vid = event.getMonitoredVm().getVmIdentifier().getLocalVmId() + "";
            Consumer<List<VmCounter>> subscriber = counterSubscribers.get(vid);
            String counter = monitoredCounters.get(vid);
            // Updates are skipped when no subscriber exists or the pattern is missing or empty,
            // which also drops events arriving before start has stored its entries.
            if (subscriber != null && counter != null && !counter.isEmpty()) {
                subscriber.accept(findByPattern(event.getMonitoredVm(), counter));
            }
        }
        public void disconnected(VmEvent event) {
            // Disconnection clears the VM's entries through stopMonitoring but not through stop,
            // so the host listener stays attached here.
            String vid = event.getMonitoredVm().getVmIdentifier().getLocalVmId() + "";
            stopMonitoring(vid);
        }
    };

    /**
     * A null set is tolerated, and each pid is turned into its string key before lookup.
     */
    private void updateTargetVmStatesInBatch(Set<Integer> sets, VmState state) {
        if (sets != null) {
            for (Integer pid : sets) {
                MonitoredVmListener listener = monitoredVmListeners.get(pid.toString());
                if (listener != null) {
                    listener.onStateChange(pid.toString(), state);
                }
            }
        }
    }

    @Override
    public void start(MonitorSetting setting, Consumer<List<VmCounter>> consumer, MonitoredVmListener listener) {
        String vid = setting.getVid();
        if (vid == null || vid.isEmpty()) {
            return;
        }
        // An existing monitor only has its interval reset, while a repeated start for the same vid
        // replaces the pattern, consumer and listener.
        getOrCreateVmMonitor(vid, setting.getInterval());
        monitoredCounters.put(vid, setting.getCounter());
        counterSubscribers.put(vid, consumer);
        monitoredVmListeners.put(vid, listener);
    }

    /**
     * Returns the cached host or connects to localhost. On failure it logs and returns null,
     * leaving the field unset so the next call retries.
     */
    private MonitoredHost monitorLocalHostIfNot() {
        if (monitoredHost != null) {
            return monitoredHost;
        }
        try {
            monitoredHost = MonitoredHost.getMonitoredHost("localhost");
            if (monitoredHost != null) {
                monitoredHost.addHostListener(hostListenerPrototype);
            }
        } catch (MonitorException | URISyntaxException e) {
            log.error("failed to create monitor for local. stack trace : ", e);
        }
        return monitoredHost;
    }

    private void stopMonitorLocalHost() {
        try {
            if (monitoredHost != null) {
                monitoredHost.removeHostListener(hostListenerPrototype);
                monitoredHost = null;
            }
        } catch (MonitorException e) {
            log.error("failed to remove monitor for current host. stack trace : ", e);
        }
    }

    /**
     * Returns null when the host cannot be obtained or jvmstat throws, and only a non-null monitor
     * is cached and given the VM listener.
     */
    private MonitoredVm getOrCreateVmMonitor(String vid, int interval) {
        MonitoredVm mvm = monitoredVms.get(vid);
        if (mvm != null) {
            mvm.setInterval(interval);
            return mvm;
        }
        try {
            VmIdentifier vmId = new VmIdentifier(vid);
            MonitoredHost host = monitorLocalHostIfNot();
            if (host == null) {
                log.error("failed to create monitor for vid {}.", vid);
                return null;
            }
            mvm = host.getMonitoredVm(vmId, interval);
            if (mvm != null) {
                monitoredVms.put(vid, mvm);
                mvm.addVmListener(vmListenerPrototype);
            }
        } catch (MonitorException | URISyntaxException e) {
            log.error("failed to create monitor for vid {}. stack trace : ", vid, e);
        }
        return mvm;
    }

    @Override
    public void stop(String vid) {
        stopMonitoring(vid);
        // The host connection is released only after the last VM monitor has been removed.
        if (this.monitoredVms == null || this.monitoredVms.isEmpty()) {
            stopMonitorLocalHost();
        }
    }

    /**
     * Map entries go first, so a failure while removing the listener is only logged and the vid is
     * already unregistered.
     */
    void stopMonitoring(String vid) {
        monitoredCounters.remove(vid);
        counterSubscribers.remove(vid);
        monitoredVmListeners.remove(vid);
        MonitoredVm mvm = monitoredVms.remove(vid);
        if (mvm != null) {
            try {
                mvm.removeVmListener(vmListenerPrototype);
            } catch (MonitorException e) {
                log.error("stop monitors for {} failed. stack trace : ", vid, e);
            }
        }
    }

    /**
     * Yields an empty list when the VM is null, the lookup returns null or it throws.
     */
    private List<VmCounter> findByPattern(MonitoredVm mvm, String counter) {
        List<Monitor> monitors = new ArrayList<>();
        if (mvm != null) {
            try {
                List<Monitor> monitor = mvm.findByPattern(counter);
                if (monitor != null) {
                    monitors.addAll(monitor);
                }
            } catch (MonitorException e) {
                log.error("failed to find counter with pattern {}. stack trace : ", counter, e);
            }
        }
        // Each Monitor becomes a VmCounter carrying its name, unit and value as strings.
        return monitors.stream().map(monitor -> VmCounter.newBuilder()
                .setName(monitor.getName())
                .setUnit(monitor.getUnits().toString())
                .setValue(monitor.getValue().toString())
                .build()
        ).collect(Collectors.toList());
    }
}
