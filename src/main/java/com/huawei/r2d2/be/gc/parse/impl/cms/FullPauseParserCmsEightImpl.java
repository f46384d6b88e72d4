/*
 * Turns a full-collection line into a FullGcEvent. parseGcLogLine checks the filter and sets the
 * level if none is set. It reads the timestamp, uptime, cause and duration, and registers the
 * event as current and appended. Last, parseMemory adds heap figures, plus young and metaspace
 * figures under DETAIL.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.FullGcEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FullPauseParserCmsEightImpl implements GcLogEventParser {

    /**
     * 0.358: [Full GC (Allocation Failure) --[PSYoungGen: 60041K->60041K(299520K)] [ParOldGen: 686082K->686081K(699392K)]
     * 746123K->746123K(998912K), [Metaspace: 2735844K->2735844K(2764800K)], 436.4637699 secs] [Times: user=508.14
     * sys=0.52, real=436.48 secs]
     */

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Either token is enough, so any line with "[Metaspace:" passes even without "[Full GC".
        if (!line.contains("[Full GC") && !line.contains("[Metaspace:")) {
            return;
        }

        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            if (line.contains("[Metaspace:")) {
                collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            }
        }

        FullGcEvent event = new FullGcEvent();

        event.setGcPhase(GcPhaseEnum.CMS_FULL_GC);

        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, collector));

        List<String> lineSplitList = Arrays.asList(line.split(" "));
        // With a date stamp the uptime is the second word, otherwise the first; the colon is
        // stripped, so "0.358:" gives 0.358.
        double uptime = Double.parseDouble(lineSplitList.get(collector.isTimeStampUsed() ? 1 : 0).replace(":", ""));

        event.setUptime(uptime);

        readFullGcCause(line, event);

        int usedTimeIndex = GcLogEventParser.findUsedTimeIndex(lineSplitList, collector);

        event.setUsedTime(Double.parseDouble(lineSplitList.get(usedTimeIndex)));

        collector.setUptime(uptime);
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);

        parseMemory(collector, lineSplitList, uptime);
    }

    private void readFullGcCause(String line, FullGcEvent event) {
        // In the sample above the first parentheses give "Full GC:Allocation Failure". That sample
        // has no "):", so lastIndexOf returns -1 and the backward scan never runs.
        int gcStartIndex = line.indexOf("(") + 1;
        int gcEndIndex = line.indexOf(") ", gcStartIndex);

        StringBuilder gcCauseSB = new StringBuilder("Full GC:");
        gcCauseSB.append(line, gcStartIndex, gcEndIndex);
        int gcEndLastIndex = line.lastIndexOf("):");
        // This walks back from the last "):" to the nearest '(' and appends that group with its
        // ')' but not the ':'. Index 0 is never checked.
        for (int i = gcEndLastIndex; i > 0; i--) {
            if (Objects.equals(line.charAt(i), '(')) {
                gcCauseSB.append(line, i, gcEndLastIndex + 1);
                break;
            }
        }
        event.setGcCause(gcCauseSB.toString());
    }

    private void parseMemory(GcLogEventCollector collector, List<String> lineSplitList, double uptime) {
        // Only words holding "->" are kept. In the sample they are the PSYoungGen, ParOldGen, heap
        // and Metaspace entries, in that order.
        List<String> subLineSplitList = lineSplitList.stream()
            .filter(item -> item.contains("->"))
            .collect(Collectors.toList());

        if (subLineSplitList.isEmpty()) {
            return;
        }

        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.setHeapOnly(true);
        memoryInfo.setUptime(uptime);

        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            // Fewer than three arrow words leaves the already recorded event without memory info.
            if (subLineSplitList.size() < 3) {
                return;
            }
            memoryInfo.setHeapOnly(false);
            // The third-from-last word is the ParOldGen entry in the sample. The three lines below
            // then replace the young values with heap minus that entry.
            memoryInfo.saveYoung(subLineSplitList.get(subLineSplitList.size() - 3).replace(",", ""));
            memoryInfo.saveHeap(subLineSplitList.get(subLineSplitList.size() - 2).replace(",", ""));

            memoryInfo.setYoungCommit(memoryInfo.getHeapCommit() - memoryInfo.getYoungCommit());
            memoryInfo.setYoungBeforeGcUsed(memoryInfo.getHeapBeforeGcUsed() - memoryInfo.getYoungBeforeGcUsed());
            memoryInfo.setYoungAfterGcUsed(memoryInfo.getHeapAfterGcUsed() - memoryInfo.getYoungAfterGcUsed());

            // The Metaspace word loses its "],": "2735844K->2735844K(2764800K)]," gives
            // "2735844K->2735844K(2764800K)".
            memoryInfo.saveMetaspaceMemoryStr(subLineSplitList.get(subLineSplitList.size() - 1).replace("],", ""));
        } else {
            // Under SIMPLE, the first arrow word is the whole heap.
            memoryInfo.saveHeap(subLineSplitList.get(0).replace(",", ""));
        }
        collector.saveMemoryInfo(memoryInfo);
    }


}
