/*
 * Fills the collector's pending memory record from generational ZGC [debug][gc,heap] blocks. A
 * header line such as "y: Heap before GC" or "O: Heap after GC" sets currentGcStep, and the ZHeap
 * and Metaspace lines that follow are read for used and capacity or committed sizes. Those sizes
 * are written as before or after values according to that step. The record is created by a start
 * line in GcInfoParserImpl and appended and cleared by its closing line, so value lines parsed
 * while no record is pending are dropped.
 */
package com.huawei.r2d2.be.gc.parse.impl.generationalzgc;

import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * GC内存解析器
 */
@Slf4j
public class GcLogMemoryParserImpl implements GcLogEventParser {
    private static final String MAJOR_Y_HEAP_BEFORE_GC = "Y: Heap before GC";

    private static final String MAJOR_Y_HEAP_AFTER_GC = "Y: Heap after GC";

    private static final String MAJOR_O_HEAP_BEFORE_GC = "O: Heap before GC";

    private static final String MAJOR_O_HEAP_AFTER_GC = "O: Heap after GC";

    private static final String MINOR_Y_HEAP_BEFORE_GC = "y: Heap before GC";

    private static final String MINOR_Y_HEAP_AFTER_GC = "y: Heap after GC";

    private static final String MAJOR_Y_ZHEAP_GC = "Y:  ZHeap";

    private static final String MAJOR_Y_META_SPACE_GC = "Y:  Metaspace";

    private static final String MAJOR_O_ZHEAP_GC = "O:  ZHeap";

    private static final String MAJOR_O_META_SPACE_GC = "O:  Metaspace";

    private static final String MINOR_Y_ZHEAP_GC = "y:  ZHeap";

    private static final String MINOR_Y_META_SPACE_GC = "y:  Metaspace";

    /**
     * Last header seen; it persists across lines and is never reset between cycles, so value lines
     * are attributed to the most recent header, even one from an earlier cycle.
     */
    private String currentGcStep;

    /**
     * Reassigned by each parse; its tokens are only read inside the method that filled them.
     */
    private String[] logArr;

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Only lines the collector has classified as tag gc,heap at level debug are handled here.
        if (!(Objects.equals(collector.getNightTag(), "gc,heap")
            && Objects.equals(collector.getNightLevel(), "debug"))) {
            return;
        }
        collector.setReadLineNightPlus(true);
        int gcMarkIndex = line.indexOf("GC(");
        if (gcMarkIndex == -1) {
            return;
        }

        log.debug("parse zgc[{}][gc,heap]", collector.getNightLevel());

        // Keeps the text after the first space following "GC(n)", so the prefixes below, which
        // contain two spaces before ZHeap and Metaspace, are matched at its start; a true result
        // from parseHeapMemory means the line needs no Metaspace parse.
        String logInfo = line.substring(line.indexOf(" ", gcMarkIndex) + 1);
        // 解析Heap内存
        if (parseHeapMemory(logInfo, collector)) return;
        if (Objects.isNull(collector.getCurrentMemoryInfo())) {
            GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
            collector.setCurrentMemoryInfo(gcLogMemoryInfo);
        }
        GcLogMemoryInfo gcLogMemoryInfo = collector.getCurrentMemoryInfo();
        logArr = logInfo.split(" ");
        // Parse meta space info
        parseMetaspaceMemory(collector, logInfo, gcLogMemoryInfo);
    }

    /**
     * Before-headers are accepted even with no pending record, so the step is set even if the
     * start line arrives later; after-headers and value lines need a pending record.
     */
    private boolean parseHeapMemory(String logInfo, GcLogEventCollector collector) {
        if (logInfo.startsWith(MINOR_Y_HEAP_BEFORE_GC)) {
            currentGcStep = MINOR_Y_HEAP_BEFORE_GC;
            return true;
        }
        if (logInfo.startsWith(MAJOR_Y_HEAP_BEFORE_GC)) {
            currentGcStep = MAJOR_Y_HEAP_BEFORE_GC;
            return true;
        }
        if (logInfo.startsWith(MAJOR_O_HEAP_BEFORE_GC)) {
            currentGcStep = MAJOR_O_HEAP_BEFORE_GC;
            return true;
        }

        GcLogMemoryInfo gcLogMemoryInfo = collector.getCurrentMemoryInfo();
        // Without a pending record every remaining line, Metaspace lines included, is dropped,
        // since returning true ends parseGcLogLine.
        if (Objects.isNull(gcLogMemoryInfo)) {
            return true;
        }
        if (logInfo.startsWith(MINOR_Y_HEAP_AFTER_GC)) {
            currentGcStep = MINOR_Y_HEAP_AFTER_GC;
            return true;
        }
        if (logInfo.startsWith(MAJOR_Y_HEAP_AFTER_GC)) {
            currentGcStep = MAJOR_Y_HEAP_AFTER_GC;
            return true;
        }
        if (logInfo.startsWith(MAJOR_O_HEAP_AFTER_GC)) {
            currentGcStep = MAJOR_O_HEAP_AFTER_GC;
            return true;
        }
        if (this.parseMemoryInfo(collector, logInfo, gcLogMemoryInfo)) return true;
        return false;
    }

    /**
     * Major/minor memory info
     */
    private boolean parseMemoryInfo(GcLogEventCollector collector, String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        // Returning false here lets parseGcLogLine go on to the Metaspace parse.
        if (!(logInfo.startsWith(MAJOR_Y_ZHEAP_GC) || logInfo.startsWith(MINOR_Y_ZHEAP_GC)
            || logInfo.startsWith(MAJOR_O_ZHEAP_GC))) {
            return false;
        }

        String heapUsed = null;
        String heapCommitted = null;
        // 获取Heap信息
        // line like: Y:  ZHeap           used 1029M, capacity  3072M, max capacity 3072M
        logArr = logInfo.trim().split("\\s+");
        // Takes the token after "used" and after the first "capacity", dropping each trailing
        // comma: "Y:  ZHeap used 1029M, capacity 3072M, max capacity 3072M" gives "1029M" and
        // "3072M", and the break stops before "max capacity".
        for (int i = 0; i < logArr.length; i++) {
            if (Objects.equals(logArr[i], "used")) {
                heapUsed = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
            } else if (Objects.equals(logArr[i], "capacity")) {
                heapCommitted = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                break;
            }
        }

        // A ZHeap line without "used" is not treated as handled.
        if (heapUsed == null) {
            return false;
        }
        long heapUsedLong = gcLogMemoryInfo.parseMemory2B(heapUsed);
        long heapCommittedLong = gcLogMemoryInfo.parseMemory2B(heapCommitted);

        // Before-values are written only under the Y and y before headers and after-values only
        // under the O and y after headers, so ZHeap lines under "O: Heap before GC" or "Y: Heap
        // after GC" change nothing.
        if (Objects.equals(currentGcStep, MAJOR_Y_HEAP_BEFORE_GC)
            || Objects.equals(currentGcStep, MINOR_Y_HEAP_BEFORE_GC)) {
            gcLogMemoryInfo.setHeapBeforeGcUsed(heapUsedLong);
        }
        if (Objects.equals(currentGcStep, MAJOR_O_HEAP_AFTER_GC)
            || Objects.equals(currentGcStep, MINOR_Y_HEAP_AFTER_GC)) {
            gcLogMemoryInfo.setHeapAfterGcUsed(heapUsedLong);
            gcLogMemoryInfo.setHeapCommit(heapCommittedLong);
            gcLogMemoryInfo.setUptime(collector.getSysMetrics().getUptimeCurrent());
        }
        return true;
    }

    /**
     * Major/minor Metaspace memory info
     */
    private void parseMetaspaceMemory(GcLogEventCollector collector, String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        if (!(logInfo.startsWith(MAJOR_Y_META_SPACE_GC) || logInfo.startsWith(MAJOR_O_META_SPACE_GC)
            || logInfo.startsWith(MINOR_Y_META_SPACE_GC))) {
            return;
        }

        String metaspaceUsed = null;
        String metaspaceCommitted = null;
        // 获取Metaspace信息
        // line like: Y:  Metaspace       used xxM, committed xxM, ...
        logArr = logInfo.trim().split("\\s+");
        // Same scan as for ZHeap but ending at "committed": "used 12M, committed 13M" gives "12M"
        // and "13M".
        for (int i = 0; i < logArr.length; i++) {
            if (Objects.equals(logArr[i], "used")) {
                metaspaceUsed = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
            } else if (Objects.equals(logArr[i], "committed")) {
                metaspaceCommitted = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                break;
            }
        }

        if (metaspaceUsed == null) {
            return;
        }
        long metaspaceUsedLong = gcLogMemoryInfo.parseMemory2B(metaspaceUsed);
        long metaspaceCommittedLong = gcLogMemoryInfo.parseMemory2B(metaspaceCommitted);
        // used meta space
        if (Objects.equals(currentGcStep, MAJOR_Y_HEAP_BEFORE_GC)
            || Objects.equals(currentGcStep, MINOR_Y_HEAP_BEFORE_GC)) {
            gcLogMemoryInfo.setMetaspaceBeforeGcUsed(metaspaceUsedLong);
        }

        // Metaspace after-values and uptime follow the same rule as the heap: only the O and y
        // after headers write them.
        if (!(Objects.equals(currentGcStep, MAJOR_O_HEAP_AFTER_GC)
            || Objects.equals(currentGcStep, MINOR_Y_HEAP_AFTER_GC))) {
            return;
        }
        gcLogMemoryInfo.setMetaspaceAfterGcUsed(metaspaceUsedLong);
        gcLogMemoryInfo.setMetaspaceCommit(metaspaceCommittedLong);
        gcLogMemoryInfo.setUptime(collector.getSysMetrics().getUptimeCurrent());
    }

}
