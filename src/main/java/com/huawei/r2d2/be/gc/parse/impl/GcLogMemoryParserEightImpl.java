/*
 * Parses the Java 8 G1 memory summary line that begins with "   [Eden:" into a GcLogMemoryInfo
 * with the Eden, survivor and heap changes, plus Metaspace when the line carries it, and stores it
 * under the uptime of the collector's current GC event.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

/**
 * GC日志内存变化解析器实现类（8日志）
 *
 */
public class GcLogMemoryParserEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String logLine, GcLogEventCollector logEventCollector) {
        if (!logLine.startsWith("   [Eden:")) {
            return;
        }

        // Example: "[Eden: 24.0M(24.0M)->0.0B(13.0M) Survivors: 0.0B->3072.0K Heap:
        // 24.0M(256.0M)->4.5M(256.0M)]" gives six tokens. Values sit at indices 1, 3 and 5, and
        // the heap token loses its trailing "]".
        String[] memoryStrAry = logLine.trim().split(" ");
        String edenMemoryStr = memoryStrAry[1];
        String survivorsMemoryStr = memoryStrAry[3];
        String heapMemoryStr = memoryStrAry[5].substring(0, memoryStrAry[5].length() - 1);

        GcLogMemoryInfo gcLogMemoryInfo = new GcLogMemoryInfo();
        // With ", [Metaspace: 3000K->3000K(1056768K)]" appended, the heap token ends in "]," and
        // needs one more character trimmed, and token 7 holds Metaspace with its "]".
        if (memoryStrAry.length == 8) {
            heapMemoryStr = heapMemoryStr.substring(0, heapMemoryStr.length() - 1);
            String metaspaceMemoryStr = memoryStrAry[7].substring(0, memoryStrAry[7].length() - 1);
            gcLogMemoryInfo.saveMetaspaceMemoryStr(metaspaceMemoryStr);
        }
        gcLogMemoryInfo.saveDetailHeapE(heapMemoryStr);
        gcLogMemoryInfo.saveEdenE(edenMemoryStr);
        gcLogMemoryInfo.saveSurvivorsE(survivorsMemoryStr);

        PauseEvent currentGcEvent = logEventCollector.getCurrentGcEvent();
        // With no current GC event there is no uptime to attach, so the parsed values are dropped.
        if (Objects.nonNull(currentGcEvent)) {
            gcLogMemoryInfo.setUptime(currentGcEvent.getUptime());
            logEventCollector.saveMemoryInfo(gcLogMemoryInfo);
        }
    }
}
