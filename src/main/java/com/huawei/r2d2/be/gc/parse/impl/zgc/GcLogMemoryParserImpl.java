/*
 * Collects ZGC "gc,heap" sections at info or debug level. A "Heap before GC" header starts a new
 * memory info on the collector, and "Heap after GC" switches currentGcStep. The indented ZHeap and
 * Metaspace lines that follow fill the used and committed fields for the current step. The filled
 * info stays on the collector until GcInfoParserImpl adds it to the list when the cycle's "[gc]"
 * end line arrives.
 */
package com.huawei.r2d2.be.gc.parse.impl.zgc;

import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GcLogMemoryParserImpl implements GcLogEventParser {

    private static final String HEAP_BEFORE_GC = "Heap before GC";

    private static final String HEAP_AFTER_GC = "Heap after GC";

    /**
     * These prefixes start with a space, so they match only where the text after the GC number
     * starts with a space before the region name.
     */
    private static final String ZHEAP_GC = " ZHeap";

    private static final String META_SPACE_GC = " Metaspace";

    /**
     * Decides whether the next ZHeap or Metaspace figures go to the before-GC or after-GC fields.
     */
    private String currentGcStep = HEAP_BEFORE_GC;

    private String[] logArr;

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        //parse  : [info][gc,heap] GC(0) Heap before GC invocations=1 (full 1):
        //parse  :  ZHeap           used 2304M, capacity 2304M, max capacity 32736M
        //parse  :  Metaspace       used 76361K, committed 76992K, reserved 1114112K
        //parse  : [info][gc,heap] GC(0) Heap after GC invocations=1 (full 1):
        //parse  :  ZHeap           used 24M, capacity 1630M, max capacity 32736M
        //parse  :  Metaspace       used 76360K, committed 76992K, reserved 1114112K
        if (Objects.equals(collector.getNightTag(), "gc,heap") && (Objects.equals(collector.getNightLevel(), "debug") || Objects.equals(collector.getNightLevel(), "info"))) {
            collector.setReadLineNightPlus(true);
            int gcMarkIndex = line.indexOf("GC(");
            // Lines without a GC number still set the flag but are otherwise ignored.
            if (gcMarkIndex == -1) {
                return;
            }
            log.debug("parse zgc[{}][gc,heap]", collector.getNightLevel());
            String logInfo = line.substring(line.indexOf(" ", gcMarkIndex) + 1);

            //parse  Heap before GC invocations=1 (full 1):
            if (parseHeapMemory(logInfo, collector)) {
                return;
            }

            if (Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
                collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            }
            GcLogMemoryInfo gcLogMemoryInfo = collector.getCurrentMemoryInfo();

            logArr = logInfo.split(" ");

            parseMetaspaceMemory(collector, logInfo, gcLogMemoryInfo);
        }
    }

    private boolean parseHeapMemory(String logInfo, GcLogEventCollector collector) {
        // A before header replaces any unfinished memory info and resets the step.
        if (logInfo.startsWith(HEAP_BEFORE_GC)) {
            GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
            collector.setCurrentMemoryInfo(gcLogMemoryInfo);
            this.currentGcStep = HEAP_BEFORE_GC;
            return true;
        }

        GcLogMemoryInfo gcLogMemoryInfo = collector.getCurrentMemoryInfo();
        // Body lines that come before any before header are dropped.
        if (Objects.isNull(gcLogMemoryInfo)) {
            return true;
        }
        if (logInfo.startsWith(HEAP_AFTER_GC)) {
            this.currentGcStep = HEAP_AFTER_GC;
            return true;
        } else if (parseMemoryInfo(collector, logInfo, gcLogMemoryInfo)) {
            //match :  ZHeap           used 2304M, capacity 2304M, max capacity 32736M
            return true;
        }
        return false;
    }

    private boolean parseMemoryInfo(GcLogEventCollector collector, String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        if (logInfo.startsWith(ZHEAP_GC)) {
            String heapUsed = null;
            String heapCommitted = null;
            logArr = logInfo.split(" ");
            for (int i = 0; i < logArr.length; i++) {
                if (Objects.equals(logArr[i], "used")) {
                    // The token after "used" loses its last character, the comma: "2304M," gives
                    // "2304M". The first "capacity" ends the loop, so "max capacity" is never
                    // read.
                    heapUsed = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                } else if (Objects.equals(logArr[i], "capacity")) {
                    heapCommitted = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                    break;
                }
            }
            // With no "used" token the line goes on to the Metaspace parse, which acts only on
            // Metaspace lines.
            if (heapUsed == null) {
                return false;
            }
            long heapUsedLong = gcLogMemoryInfo.parseMemory2B(heapUsed);
            long heapCommittedLong = gcLogMemoryInfo.parseMemory2B(heapCommitted);
            // Before GC records only the used value; after GC also records committed and the
            // current uptime.
            if (Objects.equals(this.currentGcStep, HEAP_BEFORE_GC)) {
                gcLogMemoryInfo.setHeapBeforeGcUsed(heapUsedLong);
            }
            if (Objects.equals(this.currentGcStep, HEAP_AFTER_GC)) {
                gcLogMemoryInfo.setHeapAfterGcUsed(heapUsedLong);
                gcLogMemoryInfo.setHeapCommit(heapCommittedLong);
                gcLogMemoryInfo.setUptime(collector.getSysMetrics().getUptimeCurrent());
            }
            return true;
        }
        return false;
    }

    private void parseMetaspaceMemory(GcLogEventCollector collector, String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        //match :  Metaspace       used 76361K, committed 76992K, reserved 1114112K
        if (logInfo.startsWith(META_SPACE_GC)) {
            String metaspaceUsed = null;
            String metaspaceCommitted = null;
            logArr = logInfo.split(" ");
            for (int i = 0; i < logArr.length; i++) {
                if (Objects.equals(logArr[i], "used")) {
                    metaspaceUsed = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);

                } else if (Objects.equals(logArr[i], "committed")) {
                    // "committed 76992K," gives "76992K", and the break stops before "reserved".
                    metaspaceCommitted = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                    break;
                }
            }
            if (metaspaceUsed == null) {
                return;
            }
            long metaspaceUsedLong = gcLogMemoryInfo.parseMemory2B(metaspaceUsed);
            long metaspaceCommittedLong = gcLogMemoryInfo.parseMemory2B(metaspaceCommitted);
            // The step works as for ZHeap: before keeps used only, after adds committed and
            // uptime.
            if (Objects.equals(this.currentGcStep, HEAP_BEFORE_GC)) {
                gcLogMemoryInfo.setMetaspaceBeforeGcUsed(metaspaceUsedLong);
            }
            if (Objects.equals(this.currentGcStep, HEAP_AFTER_GC)) {
                gcLogMemoryInfo.setMetaspaceAfterGcUsed(metaspaceUsedLong);
                gcLogMemoryInfo.setMetaspaceCommit(metaspaceCommittedLong);
                gcLogMemoryInfo.setUptime(collector.getSysMetrics().getUptimeCurrent());
            }
        }
    }
}
