/*
 * Samples disc usage on one scheduler thread, keeps a two-bit alarm state with hysteresis, and
 * fans each sample out to listeners and the guardian. start schedules a fixed-rate task that
 * passes DiscUsageReader.read to notifyDiscUsage. notifyDiscUsage keeps the previous sample, lets
 * updateAlarmStatus set the bits and replace currentUsage, and notifies every listener. It then
 * sends a guardian refresh only when processUsageInfo finds a reportable change. alarmStatus and
 * currentUsage carry state from one tick to the next.
 */
package com.huawei.r2d2.be.server.monitor;

import com.google.common.collect.Sets;
import com.huawei.r2d2.be.guardian.GuardianMsgService;
import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.thor.profiler.util.CommonThreadFactory;

import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DiscMonitor
 */
@Slf4j
@Component
public class DiscMonitor {
    /**
     * ALARM_FLAG_WORKING_DIR
     */
    public static final int ALARM_FLAG_WORKING_DIR = 0b01;

    /**
     * ALARM_FLAG_PARTITION
     */
    public static final int ALARM_FLAG_PARTITION = 0b10;

    private static final double CONSTANT_100 = 100.00;

    private static final int INTERVAL_DEFAULT = 3000;

    /**
     * A concurrent set, so listeners can be added or removed from other threads while a tick
     * iterates over it.
     */
    private final Set<DiscUsageListener> usageListeners = Sets.newConcurrentHashSet();

    @Value("${thor.storage.monitor-interval}")
    private int interval;

    @Value("${thor.storage.alarm-threshold-start}")
    private int startAlarmThreshold;

    @Value("${thor.storage.alarm-threshold-cancel}")
    private int cancelAlarmThreshold;

    /**
     * One worker thread, so ticks never overlap and alarmStatus is changed only by that thread.
     */
    private final ScheduledExecutorService executorService =
            new ScheduledThreadPoolExecutor(1, new CommonThreadFactory("backend", "discMonitor"));

    private Future<?> scheduledTask;

    private DiscUsage currentUsage;

    private int alarmStatus = 0;

    @Autowired
    private GuardianMsgService guardianMsgService;

    @Autowired
    private DiscUsageReader discUsageReader;

    /**
     * DiscUsageListener
     */
    public interface DiscUsageListener {
        /**
        * onChanged
        *
        * @param info current disc usage
        */
        void onChanged(DiscUsage info);
    }

    /**
     * add disc usage listener
     *
     * @param listener listener
     */
    public void addUsageListener(final DiscUsageListener listener) {
        usageListeners.add(listener);
    }

    /**
     * removeUsageListener
     *
     * @param listener listener
     */
    public void removeUsageListener(final DiscUsageListener listener) {
        // Removal compares by identity, so the caller must pass the very instance it added.
        usageListeners.removeIf(lis -> lis == listener);
    }

    /**
     * get current disc usage
     *
     * @return current disc usage
     */
    public DiscUsage getUsage() {
        return currentUsage;
    }

    private void updateAlarmStatus(final DiscUsage info) {
        // Guards the division below, since softNeededInMegabyte is the percentage divisor and the
        // scale of the partition limits.
        if (info.getSoftNeededInMegabyte() == 0) {
            throw new IllegalStateException("soft needed in megabyte mustn't be equal to 0");
        }

        // Example: with 10240 MB needed, a start threshold of 90 and a cancel threshold of 80,
        // 9216 MB used gives 90.0 and raises the working-directory bit, which clears only below
        // 8192 MB; the partition bit rises at 1024 MB or less left and clears above 2048 MB.
        double softWorkingDirPoint = (double) info.getSoftUsedInMegabyte() / info.getSoftNeededInMegabyte() * CONSTANT_100;
        long partitionLeft = info.getPartitionTotalInMegabyte() - info.getPartitionUsedInMegabyte();
        boolean cancelPartition = partitionLeft > ((CONSTANT_100 - cancelAlarmThreshold) / CONSTANT_100) * info.getSoftNeededInMegabyte();

        // Clearing runs before setting, so between the two thresholds a bit keeps its previous
        // value; if both conditions hold at once, the set step wins.
        if ((alarmStatus & ALARM_FLAG_WORKING_DIR) != 0 && softWorkingDirPoint < cancelAlarmThreshold) {
            alarmStatus &= (~ALARM_FLAG_WORKING_DIR);
        }
        if ((alarmStatus & ALARM_FLAG_PARTITION) != 0 && cancelPartition) {
            alarmStatus &= (~ALARM_FLAG_PARTITION);
        }

        if (softWorkingDirPoint >= startAlarmThreshold) {
            alarmStatus |= ALARM_FLAG_WORKING_DIR;
        }
        boolean startPartition = partitionLeft <= ((CONSTANT_100 - startAlarmThreshold) / CONSTANT_100) * info.getSoftNeededInMegabyte();
        if (startPartition) {
            alarmStatus |= ALARM_FLAG_PARTITION;
        }
        if (alarmStatus > 0) {
            log.warn("disk space alarm,current disc usage: {}", info);
        }
        info.setAlarmStatus(alarmStatus);
        currentUsage = info;
    }

    private void notifyDiscUsage(final DiscUsage info) {
        // Read before updateAlarmStatus replaces currentUsage; otherwise processUsageInfo would
        // compare the new sample with itself.
        DiscUsage beforeUsage = currentUsage;
        updateAlarmStatus(info);
        // A listener that throws ends the tick here, so the guardian report is skipped although
        // currentUsage has already advanced.
        for (DiscUsageListener listener : usageListeners) {
            listener.onChanged(currentUsage);
        }
        boolean isRefresh;
        if (beforeUsage == null) {
            isRefresh = true;
        } else {
            isRefresh = processUsageInfo(beforeUsage);
        }
        // report when the alarm status or the alarmed usage changed
        if (isRefresh) {
            guardianMsgService.sendRefreshDiscUsageMsg(info);
        }
    }

    private boolean processUsageInfo(final DiscUsage beforeUsage) {
        boolean isRefresh = false;
        // While any bit is set, a change of bits or any sample not equal to the previous one is
        // reported; with no alarm, only the change from alarmed to clear is reported.
        if (currentUsage.getAlarmStatus() != 0) {
            if (currentUsage.getAlarmStatus() != beforeUsage.getAlarmStatus()) {
                isRefresh = true;
            } else if (!beforeUsage.equals(currentUsage)) {
                isRefresh = true;
            }
        } else {
            if (currentUsage.getAlarmStatus() != beforeUsage.getAlarmStatus()) {
                isRefresh = true;
            }
        }
        return isRefresh;
    }

    /**
     * startMonitor
     */
    public void start() {
        if (interval <= 0) {
            interval = INTERVAL_DEFAULT;
        }
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            // cancel(true) interrupts a running tick, so a restart leaves only one scheduled task.
            scheduledTask.cancel(true);
        }
        scheduledTask = executorService.scheduleAtFixedRate(() -> {
            try {
                // A run that threw would suppress all later executions of a fixed-rate task, so
                // every exception is caught and logged.
                notifyDiscUsage(discUsageReader.read());
            } catch (Exception e) {
                log.error("failed to execute runnable at fixed rate, encountered an exception, ignore it. stack trace",
                        e);
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * stopMonitor
     */
    public void stop() {
        // Only the task is cancelled; the executor stays alive, so start can schedule again.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }
}
