/*
 * Pairs ZGC "[info][gc,start]" and "[info][gc]" lines of one GC cycle into a timed event. The
 * start line stores the start time and GC number in this instance and makes an
 * AllocationStallEvent or GarbageCollectionEvent the collector's current event. The matching end
 * line takes the duration and the heap before and after, appends memory info and event, then
 * clears both. Because state lives in the instance, one instance must see one log's lines in
 * order. Level and tag are read from the collector, not from the line.
 */
package com.huawei.r2d2.be.gc.parse.impl.zgc;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.zgc.AllocationStallEvent;
import com.huawei.r2d2.be.gc.entity.zgc.GarbageCollectionEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GcInfoParserImpl implements GcLogEventParser {

    /**
     * Lazily matches the first parenthesised group after "GC(n) ", e.g. "(Proactive)" gives
     * "Proactive".
     */
    private static final Pattern GC_CAUSE_PATTERN = Pattern.compile("\\(.*?\\)");

    /**
     * Captures the megabytes before and after, e.g. "2304M(7%)->26M(0%)" gives 2304 and 26; the
     * lazy gap skips "(7%)".
     */
    private static final Pattern MEMORY_PATTERN = Pattern.compile("(\\d+)M.*?->(\\d+)M");

    /**
     * GC number of the last start line; end lines are matched only against it.
     */
    private int gcSeq = -1;

    /**
     * Seconds read from the start line, kept until the matching end line computes the duration.
     */
    private double gcStartTime = 0;

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {

        //parse  : [info][gc,start] GC(0) Garbage Collection (Proactive)
        if (parseGcStartTag(line, collector)) {
            return;
        }

        //parse  : [info][gc       ] GC(0) Garbage Collection (Proactive) 2304M(7%)->26M(0%)
        parseGcTag(line, collector);

    }

    private boolean parseGcStartTag(String line, GcLogEventCollector collector) {
        if (Objects.equals(collector.getNightLevel(), "info") && Objects.equals(collector.getNightTag(), "gc,start")) {
            // The readLineNightPlus flag is set for every line with this level and tag, even when
            // no GC number follows.
            collector.setReadLineNightPlus(true);
            // Takes the text between the first character and the first "s", e.g. "[12.345s]..."
            // gives 12.345.
            this.gcStartTime = Double.parseDouble(line.substring(1, line.indexOf("s")));

            int gcMarkIndex = line.indexOf("GC(");
            if (gcMarkIndex == -1) {
                return true;
            }
            log.debug("parse ZGC [info][gc,start]");

            // The number sits between "GC(" and the next ")", e.g. "GC(0)" gives 0; logInfo is the
            // text after the next space.
            this.gcSeq = Integer.parseInt(line.substring(gcMarkIndex + 3, line.indexOf(")", gcMarkIndex)));
            String logInfo = line.substring(line.indexOf(" ", gcMarkIndex) + 1);

            Matcher matcher = GC_CAUSE_PATTERN.matcher(logInfo);
            String cause = "Unknown";
            if (matcher.find()) {
                cause = matcher.group().replaceAll("[()]", "").trim();
            }

            // Allocation Stall : parseAllocationStall
            if (parseAllocationStall(collector, logInfo, cause)) {
                return true;
            }
            // parse Garbage Collection (Proactive)
            if (logInfo.startsWith("Garbage Collection")) {
                GarbageCollectionEvent event = new GarbageCollectionEvent();
                event.setGcPhase(GcPhaseEnum.GC);
                event.setGcCause(cause);
                collector.setCurrentGcEvent(event);
                // A memory info already made by a "Heap before GC" line in GcLogMemoryParserImpl
                // is kept, so its figures survive.
                if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                    GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                    collector.setCurrentMemoryInfo(gcLogMemoryInfo);
                }
                return true;
            }
        }
        // False lets parseGcTag try the line.
        return false;
    }

    private static boolean parseAllocationStall(GcLogEventCollector collector, String logInfo, String cause) {
        if (logInfo.startsWith("Garbage Collection (Allocation Stall)")) {
            AllocationStallEvent event = new AllocationStallEvent();
            event.setGcPhase(GcPhaseEnum.ALLOCATION_STALL);
            event.setGcCause(cause);
            collector.setCurrentGcEvent(event);
            if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            }
            return true;
        }
        return false;
    }

    private void parseGcTag(String line, GcLogEventCollector collector) {
        if (Objects.equals(collector.getNightLevel(), "info") && Objects.equals(collector.getNightTag(), "gc")) {
            collector.setReadLineNightPlus(true);
            int gcMarkIndex = line.indexOf("GC(");
            if (gcMarkIndex == -1) {
                return;
            }

            log.debug("parse ZGC [info][gc]");
            log.debug("line info:{}", line);

            int gcSeqTmp = Integer.parseInt(line.substring(gcMarkIndex + 3, line.indexOf(")", gcMarkIndex)));
            // An end line from another cycle is ignored, so the duration is only measured against
            // its own start.
            if (this.gcSeq != gcSeqTmp) {
                return;
            }

            double gcEndTime = Double.parseDouble(line.substring(1, line.indexOf("s")));
            // E.g. a start at 10.000 s and an end at 10.250 s give 0.25 s.
            double usedTime = gcEndTime - this.gcStartTime;
            String logInfo = line.substring(line.indexOf(" ", gcMarkIndex) + 1);
            if (!logInfo.contains("->")) {
                return;
            }

            gcPauseResolve(collector, logInfo, usedTime);

        }
    }

    private void gcPauseResolve(GcLogEventCollector collector, String logInfo, double usedTime) {

        Matcher memoryMatcher = MEMORY_PATTERN.matcher(logInfo);
        // If the pattern fails, both values stay "0" and zero bytes are stored.
        String beforeMemory = "0";
        String afterMemory = "0";
        if (memoryMatcher.find()) {
            beforeMemory = memoryMatcher.group(1);
            afterMemory = memoryMatcher.group(2);
        }

        //parse GC memoryInfo
        if (!Objects.isNull(collector.getCurrentMemoryInfo())) {
            GcLogMemoryInfo info = collector.getCurrentMemoryInfo();
            // Megabytes become bytes, e.g. 26M gives 27262976.
            info.setHeapBeforeGcUsed(Long.parseLong(beforeMemory) * 1024 * 1024);
            info.setHeapAfterGcUsed(Long.parseLong(afterMemory) * 1024 * 1024);
            // Uptime comes from the collector's system metrics, not from the line's own time.
            info.setUptime(collector.getSysMetrics().getUptimeCurrent());
            collector.getGcLogMemoryInfos().add(info);
        }
        // Cleared even when none existed, so the next cycle starts fresh.
        collector.setCurrentMemoryInfo(null);

        if (logInfo.startsWith("Garbage Collection (Allocation Stall)")) {
            // The event made at the start line is completed and listed. Its phase is set again
            // from the end line's text.
            GcLogEvent event = collector.getCurrentGcEvent();
            event.setGcPhase(GcPhaseEnum.ALLOCATION_STALL);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            collector.setCurrentGcEvent(null);
        } else if (logInfo.startsWith("Garbage Collection")) {
            GcLogEvent event = collector.getCurrentGcEvent();
            event.setGcPhase(GcPhaseEnum.GC);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            collector.setCurrentGcEvent(null);

        }

    }

}
