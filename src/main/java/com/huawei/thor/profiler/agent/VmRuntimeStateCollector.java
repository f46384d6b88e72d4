/*
 * Runs as a background thread that samples JVM and process runtime state at intervals and sends
 * each sample over WireIo as a JVM_RUNTIME_STATE ProfileResponse. Each sample holds CPU usage,
 * memory, the loaded class count, live threads and GC events. The thread sends one sample first
 * with no GC data, then starts the collector strategy. After that it loops: sleep for the shared
 * interval, take the strategy's GC event list, build a RuntimeState and send it. An interrupt
 * either ends a pause and keeps looping, or stops the strategy and ends the thread.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.message.GcActivity;
import com.huawei.thor.profiler.message.MemoryDetail;
import com.huawei.thor.profiler.message.ProfileResponse;
import com.huawei.thor.profiler.message.ProfileType;
import com.huawei.thor.profiler.message.RuntimeState;
import com.huawei.thor.profiler.message.ThreadInformation;
import com.huawei.thor.profiler.util.LogUtil;
import com.huawei.thor.profiler.util.PauseCollectRuntimeDataUtil;
import com.huawei.thor.profiler.wire.WireIo;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

public class VmRuntimeStateCollector extends Thread {
    private static final Logger log = Logger.getLogger(VmRuntimeStateCollector.class.getName());

    private static final String METASPACE_LIKE_KEY = "Metaspace";
    private static final String EDEN_LIKE_KEY = "Eden";
    private static final String OLD_LIKE_KEY = "Old";
    private static final String SURVIVOR_LIKE_KEY = "Survivor";

    static {
        LogUtil.resetLogger(log, VmRuntimeStateCollector.class);
    }

    private WireIo io;
    private VmCollectorStrategy vmCollectorStrategy;
    private CpuUsageCollector cpuUsageCollector;
    private MemoryUsageCollector memoryUsageCollector;
    /**
     * Interval in milliseconds passed to Thread.sleep. It is static and volatile, so one value
     * serves every instance, and a setSleepTime call from any thread applies at the next sleep. A
     * negative value makes Thread.sleep throw IllegalArgumentException, which the generic catch in
     * run logs before the loop tries again.
     */
    private static volatile long sleepTime = 1000L;

    public VmRuntimeStateCollector(String isRunningInContainer, String pid,
                                   WireIo io, VmCollectorStrategy vmCollectorStrategy) {
        this.cpuUsageCollector = new CpuUsageCollector(isRunningInContainer, pid);
        this.io = io;
        this.vmCollectorStrategy = vmCollectorStrategy;
        this.memoryUsageCollector = new MemoryUsageCollector(pid);
        super.setName("hyper-tuner-profiler-jvmState-collector");
    }

    public static void setSleepTime(long time) {
        sleepTime = time;
    }

    @Override
    public void run() {
        /* send runtime state immediately at first */
        replyRuntimeState(Optional.empty());
        vmCollectorStrategy.start();
        while (true) {
            try {
                Thread.sleep(sleepTime);
                // ofNullable means a null list from getGcList produces a sample with no GC
                // activities instead of a NullPointerException.
                replyRuntimeState(Optional.ofNullable(vmCollectorStrategy.getGcList()));
            } catch (InterruptedException e) {
                // An interrupt during a pause only calls the pause utility's finish and continues
                // the loop. Any other interrupt stops the strategy and returns, which ends the
                // thread.
                if (PauseCollectRuntimeDataUtil.isPause()) {
                    PauseCollectRuntimeDataUtil.finish();
                } else {
                    finish();
                    return;
                }
            } catch (Exception ex) {
                log.warning("ignore exception while getting runtime state" + ex);
            }
        }
    }

    /**
     * Builds the response and hands it to WireIo, whose error callback only logs a failed send. An
     * IllegalStateException thrown while collecting or building drops this one sample. Other
     * exceptions reach the catch in run.
     */
    private void replyRuntimeState(Optional<List<GcEvent>> eventList) {
        try {
            ProfileResponse response = ProfileResponse
                    .newBuilder()
                    .setType(ProfileType.JVM_RUNTIME_STATE)
                    .setRuntimeState(get(eventList)).build();

            io.sendMessage(response, ex -> log.warning("Sending runtime state event missed. ex : " + ex.getMessage()));
        } catch (IllegalStateException e) {
            log.warning("an exception occurred while collecting runtime state. ex : " + e);
        }
    }

    private void finish() {
        vmCollectorStrategy.stop();
    }

    /**
     * calculate and collect must run before the getters so that the CPU and memory figures belong
     * to this sample. The start time is the wall-clock millisecond at which the sample is built.
     */
    private RuntimeState get(Optional<List<GcEvent>> eventList) {
        cpuUsageCollector.calculate();
        memoryUsageCollector.collect();
        return RuntimeState.newBuilder()
                .setStartTime(System.currentTimeMillis())
                .setTotalUsage(cpuUsageCollector.getTotalPercentage())
                .setTotalUsageOfCurrentProcess(cpuUsageCollector.getProcessPercentage())
                .setClassCount(classSummary())
                .setUsed(memoryUsageCollector.getHeapUsedSize())
                .setCommitted(memoryUsageCollector.getHeapCommittedSize())
                .setSystemFreePhysicalMemorySize(memoryUsageCollector.getSystemFreePhysicalMemorySize())
                .setProcessPhysicalMemoryUsedSize(memoryUsageCollector.getProcessPhysicalMemoryUsedSize())
                .setNonHeapCommittedSize(memoryUsageCollector.getNonHeapCommittedSize())
                .setNonHeapUsedSize(memoryUsageCollector.getNonHeapUsedSize())
                .addAllThreads(getThreadsInformation())
                .addAllGcActivities(getGcUsage(eventList))
                .build();
    }

    /**
     * Produces one GcActivity per event, in list order, and an empty collection when the Optional
     * is empty. The before and after totals are summed over every pool in the event's maps. For
     * example, Eden used 30 plus Old used 50 gives usedBeforeGc 80.
     */
    private Collection<GcActivity> getGcUsage(Optional<List<GcEvent>> eventList) {
        Collection<GcActivity> result = new ArrayList<>();
        if (eventList.isPresent()) {
            List<GcEvent> gcEventList = eventList.get();
            for (GcEvent gcEvent : gcEventList) {
                GcActivity usage = GcActivity.newBuilder()
                        .setGcId(gcEvent.getId())
                        .setGcName(gcEvent.getGcName())
                        .setGcCause(gcEvent.getGcCause())
                        .setStartTime(gcEvent.getStartTime())
                        .setDuration(gcEvent.getDuration())
                        .setThroughput(gcEvent.getThroughput())
                        .setPauseTime(gcEvent.getPauseTime())
                        .setGcThreadCount(gcEvent.getGcThreadCount())
                        .setUsedBeforeGc(totalUsed(gcEvent.getMemoryUsageBeforeGc().values()))
                        .setUsedAfterGc(totalUsed(gcEvent.getMemoryUsageAfterGc().values()))
                        .setCommittedBeforeGc(totalCommitted(gcEvent.getMemoryUsageBeforeGc().values()))
                        .setCommittedAfterGc(totalCommitted(gcEvent.getMemoryUsageAfterGc().values()))
                        .setGcAction(gcEvent.getGcAction())
                        .setMemoryDetail(getMemoryDetail(gcEvent))
                        .build();
                result.add(usage);
            }
        }
        return result;
    }

    /**
     * Matches pool names by substring, so a name containing several keys sets several fields. If
     * more than one pool matches a key, the last one in the map's iteration order wins. Pools that
     * match no key are ignored, and fields that are never set keep the builder defaults. Metaspace
     * committed is taken only from the after-GC map.
     */
    private MemoryDetail getMemoryDetail(GcEvent gcEvent) {
        Map<String, MemoryUsage> memoryUsageBeforeGc = gcEvent.getMemoryUsageBeforeGc();
        MemoryDetail.Builder memoryDetailBuilder = MemoryDetail.newBuilder();
        memoryUsageBeforeGc.forEach((key, value) -> {
            if (key.contains(METASPACE_LIKE_KEY)) {
                memoryDetailBuilder.setMetaspaceBeforeUsed(value.getUsed());
            }
            if (key.contains(EDEN_LIKE_KEY)) {
                memoryDetailBuilder.setEdenBeforeCommitted(value.getCommitted());
                memoryDetailBuilder.setEdenBeforeUsed(value.getUsed());
            }
            if (key.contains(SURVIVOR_LIKE_KEY)) {
                memoryDetailBuilder.setSurvivorBeforeCommitted(value.getCommitted());
                memoryDetailBuilder.setSurvivorBeforeUsed(value.getUsed());
            }
            if (key.contains(OLD_LIKE_KEY)) {
                memoryDetailBuilder.setOldBeforeCommitted(value.getCommitted());
                memoryDetailBuilder.setOldBeforeUsed(value.getUsed());
            }
        });
        Map<String, MemoryUsage> memoryUsageAfterGc = gcEvent.getMemoryUsageAfterGc();
        memoryUsageAfterGc.forEach((key, value) -> {
            if (key.contains(METASPACE_LIKE_KEY)) {
                memoryDetailBuilder.setMetaspaceAfterUsed(value.getUsed());
                memoryDetailBuilder.setMetaspaceCommitted(value.getCommitted());
            }
            if (key.contains(EDEN_LIKE_KEY)) {
                memoryDetailBuilder.setEdenAfterCommitted(value.getCommitted());
                memoryDetailBuilder.setEdenAfterUsed(value.getUsed());
            }
            if (key.contains(SURVIVOR_LIKE_KEY)) {
                memoryDetailBuilder.setSurvivorAfterCommitted(value.getCommitted());
                memoryDetailBuilder.setSurvivorAfterUsed(value.getUsed());
            }
            if (key.contains(OLD_LIKE_KEY)) {
                memoryDetailBuilder.setOldAfterCommitted(value.getCommitted());
                memoryDetailBuilder.setOldAfterUsed(value.getUsed());
            }
        });
        return memoryDetailBuilder.build();
    }

    private long classSummary() {
        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        // This is the number of classes loaded right now, not the total loaded since the JVM
        // started.
        return classLoadingMXBean.getLoadedClassCount();
    }

    private List<ThreadInformation> getThreadsInformation() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] ids = threadMXBean.getAllThreadIds();
        // The single-argument getThreadInfo returns no stack traces. It returns a null entry for
        // any thread that ended after getAllThreadIds ran, and those entries are skipped below.
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(ids);
        List<ThreadInformation> threadsInformation = new ArrayList<>(threadInfos.length);
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null) {
                threadsInformation.add(
                        ThreadInformation.newBuilder()
                                .setThreadId(threadInfo.getThreadId())
                                .setThreadName(threadInfo.getThreadName())
                                .setState(threadInfo.getThreadState().name())
                                .build()
                );
            }
        }
        return threadsInformation;
    }

    /**
     * A plain sum of used bytes that returns 0 for an empty collection. totalCommitted below does
     * the same for committed bytes.
     */
    private long totalUsed(Collection<MemoryUsage> pools) {
        long sum = 0;
        for (MemoryUsage pool : pools) {
            sum += pool.getUsed();
        }
        return sum;
    }

    private long totalCommitted(Collection<MemoryUsage> pools) {
        long sum = 0;
        for (MemoryUsage pool : pools) {
            sum += pool.getCommitted();
        }
        return sum;
    }
}
