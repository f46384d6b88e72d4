/*
 * Turns generational ZGC [info][gc] log lines into collection events and heap-usage records on the
 * shared collector. Each line is filtered by the collector's current level and tag, its GC id and
 * cause are read, and it is routed by whether it contains "->". Lines without it open a Minor,
 * Major or Allocation Stall event and a pending memory record. Lines with it fill that record with
 * before/after heap sizes and append it, and append the event of that GC id with pause time and
 * uptime. Started collections are kept per GC id so interleaved minor and major cycles each close
 * their own event.
 */
package com.huawei.r2d2.be.gc.parse.impl.generationalzgc;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.entity.zgc.AllocationStallEvent;
import com.huawei.r2d2.be.gc.entity.zgc.MajorCollectionEvent;
import com.huawei.r2d2.be.gc.entity.zgc.MinorCollectionEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * 分代ZGC GC信息解析器
 */
@Slf4j
public class GcInfoParserImpl implements GcLogEventParser {

    /**
     * Finds the first parenthesised text of at most 100 characters without nested parentheses;
     * logInfo starts after "GC(n) ", so the id is never matched, and "Minor Collection (Allocation
     * Rate)" yields the cause "Allocation Rate".
     */
    private static final Pattern GC_CAUSE_PATTERN = Pattern.compile("\\([^()]{0,100}\\)");

    /**
     * Captures only the megabyte numbers of used heap before and after, e.g.
     * "1024M(33%)->512M(16%)" gives groups 1024 and 512; sizes in any unit other than M do not
     * match.
     */
    private static final Pattern MEMORY_PATTERN = Pattern.compile("(\\d{1,10})M\\(\\d+%\\)->(\\d{1,10})M");

    /**
     * Kept as a field so gcPauseResolve can find the entry of this id in runningEvents; it is -1
     * until the first line with "GC(" arrives.
     */
    private int gcSeq = -1;

    /**
     * Collections started and not yet ended, by GC id. A minor collection can start and end while
     * a major one is still running.
     */
    private final Map<Integer, PauseEvent> runningEvents = new HashMap<>();

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Only lines the collector has classified as level info with tag gc are handled here.
        if (!(Objects.equals(collector.getNightLevel(), "info")
            && Objects.equals(collector.getNightTag(), "gc"))) {
            return;
        }
        collector.setReadLineNightPlus(true);
        int gcMarkIndex = line.indexOf("GC(");
        if (gcMarkIndex == -1) {
            return;
        }
        log.debug("parse ZGC [info][gc]");

        // Reads the id between "GC(" and the next ")", e.g. "GC(12)" gives 12; a non-integer there
        // throws NumberFormatException.
        gcSeq = Integer.parseInt(line.substring(gcMarkIndex + "GC(".length(),
            line.indexOf(")", gcMarkIndex)));
        // Keeps everything after the first space following the id, e.g. "Minor Collection
        // (Allocation Rate)", which every prefix check below relies on.
        String logInfo = line.substring(line.indexOf(" ", gcMarkIndex) + 1);

        Matcher matcher = GC_CAUSE_PATTERN.matcher(logInfo);
        String cause = "Unknown";
        if (matcher.find()) {
            cause = matcher.group().replaceAll("[()]", "").trim();
        }

        // Lines without "->" open a cycle. All three handlers run in this order, so when their
        // prefixes overlap, the event set last, the allocation stall, stays current.
        if (!logInfo.contains("->")) {
            // 处理 Minor
            parseMinor(collector, logInfo, cause);
            // 处理Major
            parseMajor(collector, logInfo, cause);
            // 处理 Allocation Stall
            parseAllocationStall(collector, logInfo, cause);
            // Stores whichever event the handlers left current, which is the AllocationStallEvent
            // for stall-triggered collections; start lines that begin with neither word create and
            // register nothing.
            if (logInfo.startsWith("Minor") || logInfo.startsWith("Major")) {
                runningEvents.put(gcSeq, collector.getCurrentGcEvent());
            }
        } else {
            // GC结束行，包含内存变化和耗时
            String[] logInfoArr = logInfo.split(" ");
            gcPauseResolve(collector, logInfo, logInfoArr);
        }
    }

    /**
     * 处理 Major GC 行
     */
    private static void parseMajor(GcLogEventCollector collector, String logInfo, String cause) {
        if (logInfo.startsWith("Major")) {
            MajorCollectionEvent event = new MajorCollectionEvent();
            event.setGcPhase(GcPhaseEnum.MAJOR);
            event.setGcCause(cause);
            collector.setCurrentGcEvent(event);

            // A record still pending is reused rather than replaced, so a minor collection
            // starting while a major one is open shares the major one's record.
            if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            }
        }
    }

    /**
     * 处理 Minor GC 行
     */
    private void parseMinor(GcLogEventCollector collector, String logInfo, String cause) {
        if (logInfo.startsWith("Minor")) {
            MinorCollectionEvent event = new MinorCollectionEvent();
            event.setGcPhase(GcPhaseEnum.MINOR);
            event.setGcCause(cause);
            collector.setCurrentGcEvent(event);

            if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            }
        }
    }

    /**
     * 解析 Allocation Stall 行
     */
    private void parseAllocationStall(GcLogEventCollector collector, String logInfo, String cause) {
        if (logInfo.startsWith("Minor Collection (Allocation Stall)")
            || logInfo.startsWith("Major Collection (Allocation Stall)")) {
            AllocationStallEvent event = new AllocationStallEvent();
            event.setGcPhase(GcPhaseEnum.ALLOCATION_STALL);
            event.setGcCause(cause);
            collector.setCurrentGcEvent(event);

            if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            }
        }
    }

    /**
     * Handles a closing line: writes heap sizes and pause time, appends the memory record and the
     * event of this GC id to the collector's lists, then restores a still-running collection as
     * current.
     */
    private void gcPauseResolve(GcLogEventCollector collector, String logInfo, String[] logInfoArr) {
        Matcher memoryMatcher = MEMORY_PATTERN.matcher(logInfo);

        // Without a memory match both sizes stay "0" and are recorded as 0 bytes.
        String beforeMemory = "0";
        String afterMemory = "0";
        if (memoryMatcher.find()) {
            beforeMemory = memoryMatcher.group(1);
            afterMemory = memoryMatcher.group(2);
        }

        // Pause time is the last space-separated token with its final character dropped, e.g.
        // "0.512s" becomes 0.512; if what remains is not a number, parseDouble throws.
        String pauseTimeStr = logInfoArr[logInfoArr.length - 1];
        pauseTimeStr = pauseTimeStr.substring(0, pauseTimeStr.length() - 1);
        double pauseTime = Double.parseDouble(pauseTimeStr);

        // Megabytes become bytes, e.g. 512 gives 512 * 1024 * 1024 = 536870912, replacing
        // heap-used values the heap parser wrote into the same record; the record is then cleared
        // in every case so the next start line begins a new one.
        if (!Objects.isNull(collector.getCurrentMemoryInfo())) {
            GcLogMemoryInfo info = collector.getCurrentMemoryInfo();
            info.setHeapBeforeGcUsed(Long.parseLong(beforeMemory) * 1024L * 1024L);
            info.setHeapAfterGcUsed(Long.parseLong(afterMemory) * 1024L * 1024L);
            info.setUptime(collector.getSysMetrics().getUptimeCurrent());
            collector.getGcLogMemoryInfos().add(info);
        }
        collector.setCurrentMemoryInfo(null);

        // Requires an earlier start line of the matching kind to have set the current event. A
        // closing line that matches no prefix leaves the event in place. The event closed is the
        // one of this GC id, and a collection still running becomes current again afterwards.
        if (runningEvents.containsKey(gcSeq)) {
            collector.setCurrentGcEvent(runningEvents.remove(gcSeq));
        }
        if (logInfo.startsWith("Minor Collection (Allocation Stall)")
            || logInfo.startsWith("Major Collection (Allocation Stall) ")) {
            GcLogEvent event = collector.getCurrentGcEvent();
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(pauseTime);
            collector.getGcEventList().add(event);
            collector.setCurrentGcEvent(null);
        } else {
            if (logInfo.startsWith("Minor")) {
                GcLogEvent event = collector.getCurrentGcEvent();
                event.setUptime(collector.getSysMetrics().getUptimeCurrent());
                event.setUsedTime(pauseTime);
                collector.getGcEventList().add(event);
                collector.setCurrentGcEvent(null);
            }

            if (logInfo.startsWith("Major")) {
                GcLogEvent event = collector.getCurrentGcEvent();
                event.setUptime(collector.getSysMetrics().getUptimeCurrent());
                event.setUsedTime(pauseTime);
                collector.getGcEventList().add(event);
                collector.setCurrentGcEvent(null);
            }
        }
        // With several collections still running, the one restored follows HashMap iteration
        // order, not start order.
        if (Objects.isNull(collector.getCurrentGcEvent())) {
            runningEvents.values().stream().findFirst().ifPresent(collector::setCurrentGcEvent);
        }
    }
}
