/*
 * Turns a young-collection line into a PauseYoungEvent of phase CMS_YOUNG. The line must contain
 * ": [GC " and "->" and lack "[Metaspace:". It reads the timestamp, uptime, cause and duration,
 * and registers the event as current and appended. Last, parseMemory adds heap figures, split into
 * young and old under DETAIL.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class YoungPauseParserCmsEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Lines with "[Metaspace:" are left to the full-collection parser, whose filter accepts
        // them.
        if (!line.contains(": [GC ") ||
            !line.contains("->") ||
            line.contains("[Metaspace:")
        ) {
            return;
        }

        // When no level is set yet, a "[ParNew" section means DETAIL, otherwise SIMPLE.
        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            if (line.contains("[ParNew")){
                collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            }
        }

        PauseYoungEvent event = new PauseYoungEvent();

        event.setGcPhase(GcPhaseEnum.CMS_YOUNG);

        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, collector));

        int readIndex = 0;
        if (collector.isTimeStampUsed()) {
            readIndex = 1;
        }

        List<String> lineSplitList = Arrays.asList(line.split(" "));
        double uptime = Double.parseDouble(lineSplitList.get(readIndex).replace(":", ""));
        event.setUptime(uptime);

        // The cause is the text between the first '(' and the first ") ": "[GC (Allocation
        // Failure) ..." gives "Allocation Failure".
        event.setGcCause(line.substring(line.indexOf("(") + 1, line.indexOf(") ")));

        int usedTimeIndex = GcLogEventParser.findUsedTimeIndex(lineSplitList, collector);

        event.setUsedTime(Double.parseDouble(lineSplitList.get(usedTimeIndex)));

        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);
        collector.setUptime(uptime);
        parseMemory(collector, lineSplitList, uptime);
    }

    private void parseMemory(GcLogEventCollector collector, List<String> lineSplitList, double uptime) {
        List<String> subLineSplitList = lineSplitList.stream()
            .filter(item -> item.contains("->"))
            .collect(Collectors.toList());

        if (subLineSplitList.isEmpty()) {
            return;
        }
        // Under DETAIL the first arrow word is young and the second is the heap, taken after the
        // post-increment. Such lines need two arrow words; under SIMPLE the first word is the
        // heap.
        int heapIndex = 0;
        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.setUptime(uptime);
        memoryInfo.setHeapOnly(true);
        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            memoryInfo.setHeapOnly(false);
            memoryInfo.saveYoung(subLineSplitList.get(heapIndex++).replace(",", ""));
        }
        memoryInfo.saveHeap(subLineSplitList.get(heapIndex).replace(",", ""));

        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {

            // Old is heap minus young. Young "1000K->100K(2000K)" and heap "5000K->4100K(10000K)"
            // give old before 4000, after 4000 and capacity 8000.
            memoryInfo.setOldCommit(memoryInfo.getHeapCommit() - memoryInfo.getYoungCommit());
            memoryInfo.setOldBeforeGcUsed(memoryInfo.getHeapBeforeGcUsed() - memoryInfo.getYoungBeforeGcUsed());
            memoryInfo.setOldAfterGcUsed(memoryInfo.getHeapAfterGcUsed() - memoryInfo.getYoungAfterGcUsed());
        }

        collector.saveMemoryInfo(memoryInfo);
    }

}
