/*
 * Ties disc usage monitoring to recording control. startMonitor registers checkIntercept with
 * DiscMonitor and starts it, and stopMonitor undoes both. Each sample that UsageHelper classifies
 * as FULL or DANGER force-stops every JVM recording still in the RECORDING state.
 */
package com.huawei.r2d2.be.server.monitor;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.entity.JvmRecordState;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.service.RecordingManagementService;
import com.huawei.r2d2.be.server.util.UsageHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DiscUsageManager
 */
@Slf4j
@Component
public class DiscUsageManager {
    private static final int USAGE_LOG_FREQUENCY = 120000;
    private long lastLogTime = 0L;

    @Autowired
    private RecordingManagementService recordingManagementService;

    @Autowired
    private DiscMonitor monitor;

    /**
     * Held in a field so that the same instance is added and removed, since DiscMonitor removes
     * listeners by identity.
     */
    private final DiscMonitor.DiscUsageListener usageListener = this::checkIntercept;

    /**
     * startMonitor
     */
    public void startMonitor() {
        monitor.addUsageListener(usageListener);
        monitor.start();
    }

    /**
     * stopMonitor
     */
    public void stopMonitor() {
        monitor.removeUsageListener(usageListener);
        monitor.stop();
    }

    private void checkIntercept(final DiscUsage info) {
        // Runs on the monitor's thread for each sample and logs usage at most once per 120000 ms
        // (two minutes); lastLogTime starting at 0 makes the first sample log.
        if (System.currentTimeMillis() - lastLogTime > USAGE_LOG_FREQUENCY) {
            log.info("current disc usage: {}", info);
            lastLogTime = System.currentTimeMillis();
        }
        UsageHelper.DiscUsageState state = UsageHelper.calcDiscState(info);
        if (state == UsageHelper.DiscUsageState.FULL || state == UsageHelper.DiscUsageState.DANGER) {
            log.warn("disk space not enough,current disc usage: {}", info);
            stopSampling();
        }
    }

    private void stopSampling() {
        // Recordings in any other state are left alone; each recording is stopped by its guardian
        // id and JVM id.
        List<JvmRecording> recordings = recordingManagementService.getAllRecordings();
        for (JvmRecording recording : recordings) {
            JvmRecordState state = recording.getState();
            if (state == JvmRecordState.RECORDING) {
                log.warn("force stop recording when disc usage state is full. guardianId: {}, jvmId: {}",
                        recording.getGuardianId(), recording.getJvmId());
                recordingManagementService.forceStopJfr(recording.getGuardianId(), recording.getJvmId());
            }
        }
    }
}
