/*
 * Turns JMX garbage collection notifications into GcEvent records and hands them to a poller. The
 * constructor builds a listener and seeds lastInfo with each collector's cumulative collection
 * time. start attaches the listener to every collector bean that emits notifications, and each
 * notification is converted by pushGcMessage and appended to a blocking queue. getGcList drains
 * that queue, and stop detaches the listener. lastInfo is the shared state: pushGcMessage reads
 * and advances it on every event to turn cumulative times into per-event pause figures.
 */
package com.huawei.thor.profiler.agent;

import com.huawei.thor.profiler.util.LogUtil;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.InvalidKeyException;

//collects GC events from JMX garbage collection notifications
public class NotificationStrategy implements VmCollectorStrategy {

    private static final Logger log = Logger.getLogger(NotificationStrategy.class.getName());

    static {
        // The class logger is reconfigured once, at class load, before any instance logs.
        LogUtil.resetLogger(log, NotificationStrategy.class);
    }

    private NotificationListener notificationListener;
    private BlockingQueue<GcEvent> gcEventBlockingQueue;
    /**
     * Maps collector name to that collector's cumulative collection time in milliseconds as of its
     * last processed notification.
     */
    private Map<String, Long> lastInfo;

    public NotificationStrategy() {
        gcEventBlockingQueue = new LinkedBlockingDeque<>();
        lastInfo = new HashMap<>();

        // JVM start time in epoch milliseconds, which turns GC start times measured from JVM start
        // into absolute timestamps.
        final long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        // Notifications of other types, or whose user data is not CompositeData, are ignored.
        notificationListener = (notification, handback) -> {
            if (Objects.equals(notification.getType(), GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                log.config("gc notification");
                final Object userData = notification.getUserData();
                if (userData instanceof CompositeData) {
                    CompositeData compositeData = (CompositeData) userData;
                    pushGcMessage(startTime, compositeData);
                }
            }
        };
        try {
            // Seeds lastInfo so that the first event of each collector measures its pause from the
            // construction time baseline rather than from zero.
            initMbeanPolicy();
        } catch (NoClassDefFoundError e) {
            log.config("not used class sun.management.counter.Counter for getting the GC stop-word-time");
        }
    }

    private void pushGcMessage(long startTime, CompositeData compositeData) {
        GarbageCollectionNotificationInfo gcInfo = GarbageCollectionNotificationInfo.from(compositeData);
        // If no bean matches the collector name, the current total falls back to the previous one,
        // which gives a pause of 0.
        Long lastTime = lastInfo.get(gcInfo.getGcName());
        final long currentTotalCollectionTime = ManagementFactory.getGarbageCollectorMXBeans().stream().filter(item -> Objects.equals(gcInfo.getGcName(), item.getName())).findFirst().map(GarbageCollectorMXBean::getCollectionTime).orElse(lastTime);
        // The pause is the growth in cumulative collection time scaled by 1000, so a total going
        // from 120 ms to 135 ms gives 15000.
        long pauseTime = (currentTotalCollectionTime - lastTime) * 1000;
        // Advancing the baseline here makes the next event of this collector measure only its own
        // share of time.
        lastInfo.put(gcInfo.getGcName(), currentTotalCollectionTime);
        log.config("gcName:" + gcInfo.getGcName() + ",pauseTime:" + pauseTime);
        // The event start time is the absolute JVM start plus the GC offset, so 1000 and 5000 give
        // 6000.
        GcEvent gcEvent = GcEvent.builder()
                .id(gcInfo.getGcInfo().getId())
                .gcAction(gcInfo.getGcAction())
                .gcName(gcInfo.getGcName())
                .gcCause(gcInfo.getGcCause())
                .duration(gcInfo.getGcInfo().getDuration())
                .throughput(calcThroughput(gcInfo))
                .pauseTime(pauseTime)
                .startTime(startTime + gcInfo.getGcInfo().getStartTime())
                .memoryUsageBeforeGc(gcInfo.getGcInfo().getMemoryUsageBeforeGc())
                .memoryUsageAfterGc(gcInfo.getGcInfo().getMemoryUsageAfterGc())
                .build();
        try {
            // GcThreadCount is an optional attribute of the GC info. It is set only when present
            // as an Integer.
            Object gcThreadCount = gcInfo.getGcInfo().get("GcThreadCount");
            if (gcThreadCount instanceof Integer) {
                gcEvent.setGcThreadCount((Integer) gcThreadCount);
            }
        } catch (InvalidKeyException e) {
            log.severe("not found 'GcThreadCount' key");
            // The early return still runs the finally block, so the event is queued without a
            // thread count rather than dropped.
            return;
        } finally {
            gcEventBlockingQueue.add(gcEvent);
        }
    }

    @Override
    public List<GcEvent> getGcList() {
        List<GcEvent> result = new ArrayList<>();
        // drainTo moves every queued event into the list, so each event is returned once, and a
        // call with nothing queued returns an empty list.
        gcEventBlockingQueue.drainTo(result);
        return result;
    }

    /**
     * add notification listener
     */
    @Override
    public void start() {
        log.info("add notification listener");
        // Only beans implementing NotificationEmitter receive the listener. Call start once before
        // stop, because each call attaches the same listener again.
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gcBean instanceof NotificationEmitter) {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                emitter.addNotificationListener(notificationListener, null, null);
            }
        }
    }

    @Override
    public void stop() {
        log.info("remove notification listener");
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gcBean instanceof NotificationEmitter) {
                NotificationEmitter emitter = (NotificationEmitter) gcBean;
                try {
                    // Removal matches the same listener with null filter and handback that start
                    // used. A bean without it, as when stop runs before start, only prints a stack
                    // trace, and the loop continues.
                    emitter.removeNotificationListener(notificationListener, null, null);
                } catch (ListenerNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initMbeanPolicy() {
        final List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean mxBean : garbageCollectorMXBeans) {
            // Each collector's current cumulative time becomes the baseline that pushGcMessage
            // subtracts from.
            lastInfo.put(mxBean.getName(), mxBean.getCollectionTime());
        }
    }

    private double calcThroughput(GarbageCollectionNotificationInfo gcInfo) {
        final long totalPauseTime = ManagementFactory.getGarbageCollectorMXBeans()
                .stream().mapToLong(GarbageCollectorMXBean::getCollectionTime).sum();
        // The GC's start offset from JVM start serves as elapsed run time, while the pause total
        // sums every collector's cumulative time.
        final long totalExecTime = gcInfo.getGcInfo().getStartTime();
        if (totalExecTime <= 0) {
            // This exception escapes the listener, so no event is queued for that notification.
            throw new IllegalStateException("total exec times mustn't be less than or equal to 0");
        }

        // For an offset of 10000 ms and a pause total of 250 ms, the result is (9750 / 10000) *
        // 100 = 97.5.
        double throughputDouble = ((totalExecTime - totalPauseTime) / (totalExecTime * 1.0)) * 100;
        // The result is rounded half up to two decimals, so 97.456 becomes 97.46.
        return BigDecimal.valueOf(throughputDouble).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
