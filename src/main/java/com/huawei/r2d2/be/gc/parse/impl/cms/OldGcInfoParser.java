/*
 * Static helper shared by the initial-mark and final-remark parsers. It fills a PauseEvent's
 * timestamp, uptime and duration, and registers it as current and appended. Then it builds heap
 * figures from the memory words at the end of the line; under DETAIL it splits them into old and
 * young.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OldGcInfoParser {

    /**
     * Only static methods are used, so instances are blocked.
     */
    private OldGcInfoParser() {
    }

    public static void parseGcLogLine(String line, PauseEvent event, GcLogEventCollector collector) {
        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, collector));

        // A leading date stamp takes the first word, so the uptime is the second word.
        int readIndex = 0;
        if (collector.isTimeStampUsed()) {
            readIndex = 1;
        }

        List<String> lineSplitList = Arrays.asList(line.split(" "));
        double uptime = Double.parseDouble(lineSplitList.get(readIndex).replace(":", ""));
        event.setUptime(uptime);

        event.setUsedTime(Double.parseDouble(lineSplitList.get(
            GcLogEventParser.findUsedTimeIndex(lineSplitList, collector))));

        // The event becomes current before memory parsing. A later Times line then attaches to it
        // even when no memory info is saved.
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);
        collector.setUptime(uptime);

        parseMemory(collector, lineSplitList, uptime);
    }

    private static void parseMemory(GcLogEventCollector collector, List<String> lineSplitList, double uptime) {
        // Words ending a size group with "K)]" or "K)," are kept. The last such word is the heap,
        // and under DETAIL the one before it is the old generation.
        List<String> subLineSplitList = lineSplitList.stream()
            .filter(item -> item.contains("K)]") || item.contains("K),"))
            .collect(Collectors.toList());

        // Fewer than two such words saves no memory info, even under SIMPLE, which needs only one.
        if (subLineSplitList.size() < 2) {
            return;
        }
        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.setUptime(uptime);
        memoryInfo.saveSimpleHeap(subLineSplitList.get(subLineSplitList.size() - 1).replace(",", ""));
        memoryInfo.setHeapOnly(true);
        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            memoryInfo.setHeapOnly(false);
            memoryInfo.saveSimpleOld(subLineSplitList.get(subLineSplitList.size() - 2).replace("]", ""));

            // Young is heap minus old: heap capacity 2000 with old 1000 gives a young capacity of
            // 1000.
            memoryInfo.setYoungCommit(memoryInfo.getHeapCommit() - memoryInfo.getOldCommit());
            memoryInfo.setYoungBeforeGcUsed(memoryInfo.getHeapBeforeGcUsed() - memoryInfo.getOldBeforeGcUsed());
            memoryInfo.setYoungAfterGcUsed(memoryInfo.getHeapAfterGcUsed() - memoryInfo.getOldAfterGcUsed());
        }
        collector.saveMemoryInfo(memoryInfo);
    }
}
