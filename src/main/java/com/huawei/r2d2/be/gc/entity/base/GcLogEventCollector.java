/*
 * Collects events, GC detail records, memory samples and uptime bounds parsed from a GC log, then
 * in saveCollectorInfo turns them into per-phase statistics, pause records, a pause-time
 * histogram, per-cause totals, throughput and CPU linearity, and writes each result as its own
 * Java-serialized file in one directory. setUptime and saveMemoryInfo are fed during parsing,
 * while saveCollectorInfo runs once at the end and calls pauseEventsResolve to rebuild the cause
 * map, interval map, linearity list and counters from scratch. The event, detail and memory lists,
 * sysMetrics and the suggestion interceptor must be supplied non-null through the builder, since
 * each is dereferenced without a check.
 */
package com.huawei.r2d2.be.gc.entity.base;

import com.google.common.util.concurrent.AtomicDouble;
import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogEventStatistic;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.dto.HeapInfo;
import com.huawei.r2d2.be.gc.dto.PauseInterval;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.FullGcEvent;
import com.huawei.r2d2.be.gc.entity.GcCleanupEvent;
import com.huawei.r2d2.be.gc.entity.GcDetail;
import com.huawei.r2d2.be.gc.entity.GcRemarkEvent;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.zgc.GarbageCollectionEvent;
import com.huawei.r2d2.be.gc.entity.zgc.MajorCollectionEvent;
import com.huawei.r2d2.be.gc.entity.zgc.MinorCollectionEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkEndEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseRelocateStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ZgcDetail;
import com.huawei.r2d2.be.gc.interceptor.GcLogSuggestionInterceptor;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Gc log event collector.
 */
@Slf4j
@Data
@Builder
public class GcLogEventCollector {
    private boolean isTimeStampUsed;
    private boolean isReadLineNightPlus;
    private int nightLogStartIndex;
    private String nightTag;
    private String nightLevel;
    /**
     * Current pause event and GC detail slots hold the record being filled while log lines are
     * read; nothing in this class reads them.
     */
    private PauseEvent currentGcEvent;
    private GcEightLogLevelEnum eightLevel;
    private List<GcLogEvent> gcEventList;
    private List<GcDetail> gcDetailList;
    private List<ZgcDetail> zgcDetailList;
    private List<GcLogMemoryInfo> gcLogMemoryInfos;

    private GcLogMemoryInfo currentMemoryInfo;
    private GcDetail currentGcDetail;
    private ZgcDetail currentZgcDetail;
    private GcLogSuggestionInterceptor gcLogSuggestionInterceptor;
    private SysMetrics sysMetrics;
    /**
     * Keyed by GC cause text, plus the fixed keys "Remark" and "Cleanup"; replaced with a new map
     * on every pauseEventsResolve call.
     */
    private Map<String, GCCause> causeInfoMap;
    /**
     * Keyed by a histogram bucket label such as "100-200"; rebuilt by pauseEventsResolve.
     */
    private Map<String, PauseInterval> pauseIntervalInfoMap;
    /**
     * realTimeCount sums real time and sysAndUserCount sums sys plus user time over every
     * linearity sample; their ratio becomes avgLinearity.
     */
    private AtomicDouble realTimeCount;
    private AtomicDouble sysAndUserCount;
    private List<LinearityInfo> linearityList;
    /**
     * Sums usedTime only for pause events whose type maps to a cause, so it can differ from
     * sysMetrics' sumPauseTime; it is the base for each cause's timePercent.
     */
    private AtomicDouble gcSumPauseTime;

    /**
     * When set, each memory sample saved afterwards is attached to this heap record, so it ends up
     * holding the latest one.
     */
    private HeapInfo currentHeapPrintInfo;
    /**
     * Set uptime
     *
     * @param uptime
     */
    public void setUptime(double uptime) {
        // A minimum of 0 is treated as unset, so a 0 uptime never sticks: for uptimes 0, 1.5, 3
        // the minimum ends at 1.5.
        if (sysMetrics.getUptimeMin() == 0D) {
            sysMetrics.setUptimeMin(uptime);
        } else {
            sysMetrics.setUptimeMin(Math.min(uptime, sysMetrics.getUptimeMin()));
        }
        // Current is simply the last uptime seen, while max keeps the largest, so out-of-order
        // lines don't shrink the range.
        sysMetrics.setUptimeCurrent(uptime);
        sysMetrics.setUptimeMax(Math.max(uptime, sysMetrics.getUptimeMax()));
    }

    /**
     * 保存内存详情
     *
     * @param memoryInfo 内存信息
     */
    public void saveMemoryInfo(GcLogMemoryInfo memoryInfo) {
        // The same object goes into both the heap record and the list, so later changes to it show
        // in both.
        if(Objects.nonNull(currentHeapPrintInfo)) {
            currentHeapPrintInfo.setMemoryInfo(memoryInfo);
        }
        gcLogMemoryInfos.add(memoryInfo);
    }

    /**
     * saveCollectorInfo
     *
     * @param savePath savePath
     * @throws IOException IOException
     */
    public void saveCollectorInfo(String savePath) throws IOException {
        // Sorting first makes each phase's events ascend in uptime, which keeps the gaps summed in
        // calculateAndSavePhaseStatistic non-negative and orders the pause file.
        gcEventList.sort(Comparator.comparing(GcLogEvent::getUptime));
        // Phase statistics cover all events, pauses and concurrent phases alike, unlike the pause
        // metrics below.
        calculateAndSavePhaseStatistic(savePath);

        writeInfo(savePath, "gcDetail", gcDetailList);
        writeInfo(savePath, "zgcDetail", zgcDetailList);

        // peek runs because collect is terminal, so every pause event reaches the interceptor
        // before saveSuggest writes its result.
        List<GcLogEvent> pauseEvents = gcEventList.stream().filter(item -> item instanceof PauseEvent)
                .peek(item -> gcLogSuggestionInterceptor.intercept(item))
                .collect(Collectors.toList());
        gcLogSuggestionInterceptor.saveSuggest(savePath);

        saveGCLogPause(savePath, pauseEvents);

        // ZGC mark start, mark end and relocate start pauses stay in the gcPause file but are kept
        // out of the counts, sums, histogram, causes and linearity.
        List<GcLogEvent> filterPauseEvent = pauseEvents.stream()
                .filter(item -> !(item instanceof PauseMarkStartEvent)
                        && !(item instanceof PauseMarkEndEvent)
                        && !(item instanceof PauseRelocateStartEvent))
                .collect(Collectors.toList());
        // 暂停事件信息计算
        sysMetrics.setPauseTimes(filterPauseEvent.size());
        // Reset is needed because pauseEventsResolve adds onto the stored sum; without it a second
        // call would double it.
        sysMetrics.setSumPauseTime(0D);
        pauseEventsResolve(filterPauseEvent);
        // Captured after pauseEventsResolve, so it holds the sum it just built with the
        // per-collector pause time choice.
        BigDecimal sumPauseTime = BigDecimal.valueOf(sysMetrics.getSumPauseTime());
        // Must follow pauseEventsResolve, which fills the cause and interval maps this reads.
        savePauseInterval(savePath, sumPauseTime);
        saveSysMetrics(savePath, filterPauseEvent, sumPauseTime);
        writeInfo(savePath, "linearity", linearityList);

        // Memory samples arrive in parse order and are sorted here only for output.
        gcLogMemoryInfos.sort(Comparator.comparing(GcLogMemoryInfo::getUptime));
        writeInfo(savePath, "memory", gcLogMemoryInfos);
    }

    /**
     * saveGCLogPause
     *
     * @param savePath    savePath
     * @param pauseEvents pauseEvents
     * @throws IOException IOException
     */
    private void saveGCLogPause(String savePath, List<GcLogEvent> pauseEvents) throws IOException {
        // If the garbage name matches none of the collectors checked below, an empty list is still
        // written so the gcPause file always exists.
        List<GCLogPause> gcPauseList = new ArrayList<>();
        if (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.ZGC.name())
            || Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.GENERATIONAL_ZGC.name())) {
            gcPauseList = collectZGCPause(pauseEvents);
        }
        if (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.G1.name())) {
            gcPauseList = collectG1Pause(pauseEvents);
        }
        if (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.CMS.name())) {
            gcPauseList = collectCMSPause(pauseEvents);
        }
        if (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.PS.name())) {
            gcPauseList = collectPSPause(pauseEvents);
        }
        writeInfo(savePath, "gcPause", gcPauseList);
    }

    /**
     * Builds one pause record per pause event; only the three ZGC collection event types carry a
     * cause, others keep a null cause.
     */
    private List<GCLogPause> collectZGCPause(List<GcLogEvent> pauseEvents) {
        return pauseEvents.stream().filter(item -> item instanceof PauseEvent)
                .map(item -> {
                    GCLogPause gcLogPause = GCLogPause.builder().uptime(item.getUptime())
                        .pauseTime(item.getUsedTime())
                        .phase(item.getGcPhase().getStepKeyword())
                        .build();
                    // The type checks are not exclusive; if an event matched more than one, the
                    // last matching check's cause is kept.
                    if (item instanceof GarbageCollectionEvent) {
                        GarbageCollectionEvent garbageCollectionEvent = (GarbageCollectionEvent) item;
                        gcLogPause.setCause(garbageCollectionEvent.getGcCause());
                    }
                    if (item instanceof MinorCollectionEvent) {
                        MinorCollectionEvent minorCollectionEvent = (MinorCollectionEvent) item;
                        gcLogPause.setCause(minorCollectionEvent.getGcCause());
                    }
                    if (item instanceof MajorCollectionEvent) {
                        MajorCollectionEvent majorCollectionEvent = (MajorCollectionEvent) item;
                        gcLogPause.setCause(majorCollectionEvent.getGcCause());
                    }
                    return gcLogPause;
                }).collect(Collectors.toList());
    }

    /**
     * Same as the ZGC variant, but the cause comes only from young pauses and full GCs; remark,
     * cleanup and other pauses get none.
     */
    private List<GCLogPause> collectG1Pause(List<GcLogEvent> pauseEvents) {
        return pauseEvents.stream().filter(item -> item instanceof PauseEvent)
                .map(item -> {
                    GCLogPause gcLogPause = GCLogPause.builder().uptime(item.getUptime())
                            .pauseTime(item.getUsedTime())
                            .phase(item.getGcPhase().getStepKeyword())
                            .build();
                    if (item instanceof PauseYoungEvent) {
                        PauseYoungEvent pauseYoungEvent = (PauseYoungEvent) item;
                        gcLogPause.setCause(pauseYoungEvent.getGcCause());
                    }
                    if (item instanceof FullGcEvent) {
                        FullGcEvent fullGcEvent = (FullGcEvent) item;
                        gcLogPause.setCause(fullGcEvent.getGcCause());
                    }
                    return gcLogPause;
                }).collect(Collectors.toList());
    }

    /**
     * CMS and Parallel pause records carry uptime, time and phase only, with no cause.
     */
    private List<GCLogPause> collectCMSPause(List<GcLogEvent> pauseEvents) {
        return pauseEvents.stream()
                .map(item -> GCLogPause.builder().uptime(item.getUptime())
                        .pauseTime(item.getUsedTime())
                        .phase(item.getGcPhase().getStepKeyword())
                        .build())
                .collect(Collectors.toList());
    }

    private List<GCLogPause> collectPSPause(List<GcLogEvent> pauseEvents) {
        return pauseEvents.stream()
                .map(item -> GCLogPause.builder().uptime(item.getUptime())
                        .pauseTime(item.getUsedTime())
                        .phase(item.getGcPhase().getStepKeyword())
                        .build())
                .collect(Collectors.toList());
    }

    private void saveSysMetrics(String savePath, List<GcLogEvent> pauseEvents, BigDecimal sumPauseTime) throws IOException {
        // With no counted pauses, average, throughput and overhead stay as they were instead of
        // dividing by zero.
        if (!pauseEvents.isEmpty()) {
            // Average uses the filtered pause count: a sum of 0.6 over 4 pauses gives 0.15000.
            sysMetrics.setAvgPauseTime(sumPauseTime.divide(new BigDecimal((long) sysMetrics.getPauseTimes()), 5, RoundingMode.HALF_UP)
                    .doubleValue());

            // Run time spans the smallest to the largest uptime seen by setUptime.
            BigDecimal sysRunTime = BigDecimal.valueOf(sysMetrics.getUptimeMax()).subtract(BigDecimal.valueOf(sysMetrics.getUptimeMin()));
            // Defaults cover a zero or negative run time (for example a single uptime), reporting
            // no overhead and full throughput.
            sysMetrics.setThroughput(1D);
            sysMetrics.setGcOverhead(0D);
            if (sysRunTime.doubleValue() > 0D) {
                // Overhead is pause sum over run time: 0.6 over 120 gives 0.0050 and a throughput
                // of 0.995.
                sysMetrics.setGcOverhead(sumPauseTime.divide(sysRunTime, 4, RoundingMode.HALF_UP).doubleValue());
                sysMetrics.setThroughput(1D - sysMetrics.getGcOverhead());
            }
        }

        // Linearity is (sys + user) / real: sys 0.02, user 0.3 and real 0.1 give 3.2000; with no
        // real time avgLinearity is left untouched.
        if (realTimeCount.get() > 0D) {
            sysMetrics.setAvgLinearity(BigDecimal.valueOf(sysAndUserCount.get())
                    .divide(BigDecimal.valueOf(realTimeCount.get()), 4, RoundingMode.HALF_UP).doubleValue());
        }

        writeInfo(savePath, "sysMetrics", sysMetrics);
    }

    private void savePauseInterval(String savePath, BigDecimal sumPauseTime) throws IOException {
        // peek fills each cause's derived fields while streaming, mutating the map's own objects
        // before they are sorted by count ascending.
        List<GCCause> gcCauseList = causeInfoMap.values()
                .stream()
                .peek(item -> {
                    // Average per cause: total 0.9 over 3 occurrences gives 0.30000.
                    item.setAvgTime(item.getCount() > 0
                            ? BigDecimal.valueOf(item.getTotalTime()).divide(BigDecimal.valueOf((long) item.getCount()), 5, RoundingMode.HALF_UP)
                            .doubleValue()
                            : 0D);

                    // Share is measured against gcSumPauseTime, so the shares of all causes add up
                    // to about 1 regardless of pauses without a cause.
                    item.setTimePercent(gcSumPauseTime.get() > 0D
                            ? BigDecimal.valueOf(item.getTotalTime())
                            .divide(BigDecimal.valueOf(gcSumPauseTime.get()), 4, RoundingMode.HALF_UP)
                            .doubleValue()
                            : 0D);
                }).sorted(Comparator.comparingInt(GCCause::getCount))
                .collect(Collectors.toList());
        writeInfo(savePath, "gcCause", gcCauseList);

        // Buckets are ordered by their upper bound, and each share is taken from the pause sum
        // that used the collector-specific pause time.
        List<PauseInterval> pauseIntervalList = pauseIntervalInfoMap.values()
                .stream()
                .sorted(Comparator.comparing(PauseInterval::getIntervalInt))
                .peek(item ->
                        item.setPauseTimePercent(sumPauseTime.signum() > 0
                                ? BigDecimal.valueOf(item.getPauseTimeSum())
                                .divide(sumPauseTime, 4, RoundingMode.HALF_UP)
                                .doubleValue()
                                : 0D)
                ).collect(Collectors.toList());
        writeInfo(savePath, "pauseInterval", pauseIntervalList);
    }

    /**
     * Groups all events by phase keyword; groupingBy keeps the sorted order inside each group,
     * which the interval sum relies on.
     */
    private void calculateAndSavePhaseStatistic(String savePath) throws IOException {
        Map<String, List<GcLogEvent>> eventMap = gcEventList.stream()
                .collect(Collectors.groupingBy(item -> item.getGcPhase().getStepKeyword()));

        Map<String, GcLogEventStatistic> phaseStatisticMap = new HashMap<>();
        eventMap.forEach((key, value) -> {
            GcLogEventStatistic phaseStatistic = new GcLogEventStatistic();
            phaseStatisticMap.put(key, phaseStatistic);

            phaseStatistic.setTimes(value.size());
            phaseStatistic.setPhase(key);

            // Gaps between consecutive events of the same phase, added up: uptimes 10, 14, 22 give
            // 4 + 8 = 12.
            double sumInterval = 0D;
            for (int i = 0; i < value.size(); ++i) {
                GcLogEvent currentEvent = value.get(i);

                double usedTime = currentEvent.getUsedTime();
                phaseStatistic.setMaxUsedTime(Math.max(usedTime, phaseStatistic.getMaxUsedTime()));
                phaseStatistic.setSumUsedTime(phaseStatistic.getSumUsedTime() + usedTime);
                // The first event seeds the minimum so the starting value of minUsedTime doesn't
                // take part in the comparison.
                if (i > 0) {
                    sumInterval += currentEvent.getUptime() - value.get(i - 1).getUptime();
                    phaseStatistic.setMinUsedTime(Math.min(usedTime, phaseStatistic.getMinUsedTime()));
                } else {
                    phaseStatistic.setMinUsedTime(currentEvent.getUsedTime());
                }
            }

            double avgUsedTime = BigDecimal.valueOf(phaseStatistic.getSumUsedTime())
                    .divide(BigDecimal.valueOf((long) value.size()), 5, RoundingMode.HALF_UP).doubleValue();
            // Average interval is the gap sum over n - 1 gaps (12 over 2 gives 6.00000); a single
            // event or equal uptimes leave it unset.
            if (sumInterval > 0D) {
                phaseStatistic.setAvgInterval(BigDecimal.valueOf(sumInterval)
                        .divide(BigDecimal.valueOf((long) value.size() - 1L), 5, RoundingMode.HALF_UP)
                        .doubleValue());
            }

            // Must be set before calculateEventSD, which reads the average back from the
            // statistic.
            phaseStatistic.setAvgUsedTime(avgUsedTime);

            calculateEventSD(phaseStatistic, value);
        });

        writeInfo(savePath, "phase_statistic", phaseStatisticMap);
    }

    /**
     * Population standard deviation of used time around the stored average, rounded to 5 decimals.
     */
    private void calculateEventSD(GcLogEventStatistic gcLogEventStatistic, List<GcLogEvent> value) {
        // A single event has no spread, so 0 is stored without computing.
        if (Objects.nonNull(value) && value.size() == 1) {
            gcLogEventStatistic.setAvgSd(0D);
            return;
        }

        double avgUsedTime = gcLogEventStatistic.getAvgUsedTime();
        double varianceSum = 0D;
        for (GcLogEvent gcLogEvent : value) {
            varianceSum += (gcLogEvent.getUsedTime() - avgUsedTime) * (gcLogEvent.getUsedTime() - avgUsedTime);
        }

        // Dividing by n, not n - 1: used times 1 and 3 give average 2, variance (1 + 1) / 2 = 1
        // and a deviation of 1.00000.
        double variance = BigDecimal.valueOf(varianceSum)
                .divide(BigDecimal.valueOf((long) value.size()), 20, RoundingMode.HALF_UP).doubleValue();
        // Dividing by ONE at scale 5 only rounds the square root to 5 decimals.
        gcLogEventStatistic.setAvgSd(BigDecimal.valueOf(Math.sqrt(variance))
                .divide(BigDecimal.ONE, 5, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * Builds the histogram, cause totals, linearity samples and pause sum and maximum from the
     * filtered pause events, resetting its collections first so repeated calls don't accumulate.
     */
    private void pauseEventsResolve(List<GcLogEvent> pauseEvents) {
        causeInfoMap = new HashMap<>();
        pauseIntervalInfoMap = new HashMap<>();
        realTimeCount = new AtomicDouble(0D);
        sysAndUserCount = new AtomicDouble(0D);
        linearityList = new ArrayList<>(pauseEvents.size() + 1);
        gcSumPauseTime = new AtomicDouble(0D);

        pauseEvents.forEach(item -> {
            double pauseTime;
            // ZGC collectors use the event's pause time for the histogram, sum and maximum, others
            // its used time.
            if (Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.ZGC.name())
                    || Objects.equals(sysMetrics.getGarbageName(), GarbageEnum.GENERATIONAL_ZGC.name())) {
                pauseTime = item.getPauseTime();
            } else {
                pauseTime = item.getUsedTime();
            }

            // Rounds up to one decimal and scales by 1000, giving the bucket's upper bound: 0.123
            // becomes 0.2 and then 200, so the key is "100-200".
            int intInterval = BigDecimal.valueOf(pauseTime)
                    .setScale(1, RoundingMode.CEILING)
                    .multiply(BigDecimal.valueOf(1000L))
                    .intValue();
            // Exactly 0 maps to "0-100"; the first event to create a bucket fixes its intervalInt.
            String intervalKey = intInterval > 0 ? ((intInterval - 100) + "-" + intInterval) : "0-100";
            PauseInterval pauseInterval = pauseIntervalInfoMap
                    .computeIfAbsent(intervalKey, key -> PauseInterval.builder()
                            .intervalInt(intInterval)
                            .interval(key)
                            .pauseTimes(0)
                            .build());

            pauseInterval.setPauseTimes(pauseInterval.getPauseTimes() + 1);
            pauseInterval.setPauseTimeSum(pauseInterval.getPauseTimeSum() + pauseTime);

            sysMetrics.setSumPauseTime(sysMetrics.getSumPauseTime() + pauseTime);
            sysMetrics.setMaxPauseTime(Math.max(pauseTime, sysMetrics.getMaxPauseTime()));

            // Only pause events with a linearity sample contribute; sys and user go into one
            // counter to compare with real time.
            if (item instanceof PauseEvent) {
                LinearityInfo linearityTmp = ((PauseEvent) item).getLinearity();
                if(Objects.nonNull(linearityTmp)) {
                    linearityList.add(linearityTmp);

                    realTimeCount.addAndGet(linearityTmp.getReal());
                    sysAndUserCount.addAndGet(linearityTmp.getSys());
                    sysAndUserCount.addAndGet(linearityTmp.getUser());
                }
            }

            // Cause statistics always use used time, even for ZGC where the histogram used pause
            // time.
            pauseTime = item.getUsedTime();
            handleGcCause(item, pauseTime);
        });
    }

    /**
     * Finds or creates the cause entry for the event type and adds the event's time to its max,
     * count and total; other types change nothing.
     */
    private void handleGcCause(GcLogEvent item, double pauseTime) {
        GCCause gcCause = null;

        if (item instanceof PauseYoungEvent) {
            gcCause = causeInfoMap.computeIfAbsent(((PauseYoungEvent) item).getGcCause(),
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof FullGcEvent) {
            gcCause = causeInfoMap.computeIfAbsent(((FullGcEvent) item).getGcCause(),
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof GcRemarkEvent) {
            // G1 remark and cleanup pauses have no cause of their own, so they are grouped under
            // fixed keys.
            gcCause = causeInfoMap.computeIfAbsent("Remark",
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof GcCleanupEvent) {
            gcCause = causeInfoMap.computeIfAbsent("Cleanup",
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof GarbageCollectionEvent) {
            gcCause = causeInfoMap.computeIfAbsent(((GarbageCollectionEvent) item).getGcCause(),
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof MinorCollectionEvent) {
            gcCause = causeInfoMap.computeIfAbsent(((MinorCollectionEvent) item).getGcCause(),
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        if (item instanceof MajorCollectionEvent) {
            gcCause = causeInfoMap.computeIfAbsent(((MajorCollectionEvent) item).getGcCause(),
                    key -> GCCause.builder().cause(key)
                            .maxTime(0D)
                            .totalTime(0D)
                            .count(0)
                            .build());
        }

        // Only events that matched a cause add to gcSumPauseTime, which keeps it consistent with
        // the cause totals.
        if (Objects.nonNull(gcCause)) {
            gcCause.setMaxTime(Math.max(gcCause.getMaxTime(), pauseTime));
            gcCause.setCount(gcCause.getCount() + 1);
            gcCause.setTotalTime(gcCause.getTotalTime() + pauseTime);

            gcSumPauseTime.addAndGet(pauseTime);
        }
    }

    /**
     * Writes obj with Java serialization to a file named fileName, without extension, in dirPath,
     * replacing any existing file; obj and what it holds must be Serializable.
     */
    private <T> void writeInfo(String dirPath, String fileName, T obj) throws IOException {
        String savePah = dirPath + File.separator + fileName;
        // The JSON is built for the log argument even when debug logging is off.
        log.debug("event file name:{} ,event info: {}", fileName, JsonUtil.toJson(obj));
        // try-with-resources flushes the buffer and closes the file even if writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(savePah), 1024))) {
            out.writeObject(obj);
        }
    }
}
