/*
 * Turns a Java 8 parallel collector young GC line into a PauseYoungEvent and a heap snapshot. It
 * runs the same steps as the full GC parser: filter the line, settle the detail level, read
 * uptime, cause and pause time, register the current event, then save memory. The young and old
 * split is stored only at DETAIL level.
 */
package com.huawei.r2d2.be.gc.parse.impl.ps;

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
public class YoungPauseParserPsEightImpl implements GcLogEventParser {

    /**
     * 0.164: [GC (Allocation Failure)
     * [PSYoungGen: 33280K->5117K(38400K)] 33280K->5125K(125952K), 0.0064993 secs]
     * [Times: user=0.04 sys=0.01, real=0.01 secs]
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {

        //8: young gc
        //[GC (Allocation Failure) [PSYoungGen: 147456K->6223K(172032K)] 401286K->406945K(706560K), 0.0300787 secs] [Times: user=0.05 sys=0.00, real=0.01 secs]
        if (!(line.contains(": [GC ") && line.contains("->") && !line.contains("[Metaspace:"))) {
            // The line must have ": [GC " and a "->" transition and no Metaspace section; lines
            // with Metaspace are skipped here.
            return;
        }

        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            // A PSYoungGen section on the first young line sets the collector-wide level to
            // DETAIL.
            if (line.contains("[PSYoungGen")) {
                collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            }
        }

        PauseYoungEvent event = new PauseYoungEvent();
        event.setGcPhase(GcPhaseEnum.PS_YOUNG);
        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, collector));

        int readIndex = collector.isTimeStampUsed() ? 1 : 0;
        List<String> lineSplitList = Arrays.asList(line.split(" "));
        double uptime = Double.parseDouble(lineSplitList.get(readIndex).replace(":", ""));
        event.setUptime(uptime);

        // The cause is the text between the first "(" and the first ") ", e.g. "Allocation
        // Failure".
        event.setGcCause(line.substring(line.indexOf("(") + 1, line.indexOf(") ")));

        int usedTimeIndex = GcLogEventParser.findUsedTimeIndex(lineSplitList, collector);
        event.setUsedTime(Double.parseDouble(lineSplitList.get(usedTimeIndex)));

        // The event becomes current so a following Times trailer can attach linearity to it.
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);
        //GC时间
        collector.setUptime(uptime);
        //记录堆内存前后占用大小 7478K->322K(20480K)，内存信息
        parseMemory(collector, lineSplitList, uptime);
    }

    private void parseMemory(GcLogEventCollector collector, List<String> lineSplitList, double uptime) {
        List<String> subLineSplitList = lineSplitList.stream().filter(item -> item.contains("->")).collect(Collectors.toList());
        if (subLineSplitList.isEmpty()) {
            //正常不会进来此处
            return;
        }

        // At DETAIL the first "->" token is the young generation ("147456K->6223K(172032K)]"), and
        // the post-increment moves the heap read to index 1. At SIMPLE the heap is index 0.
        int heapIndex = 0;
        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.setUptime(uptime);
        memoryInfo.setHeapOnly(true);

        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            memoryInfo.setHeapOnly(false);
            memoryInfo.saveYoung(subLineSplitList.get(heapIndex++).replace("]", ""));
        }

        memoryInfo.saveHeap(subLineSplitList.get(heapIndex).replace(",", ""));

        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            // Old is heap minus young, e.g. 706560K - 172032K = 534528K committed and 401286K -
            // 147456K = 253830K used before GC.
            memoryInfo.setOldCommit(memoryInfo.getHeapCommit() - memoryInfo.getYoungCommit());
            memoryInfo.setOldBeforeGcUsed(memoryInfo.getHeapBeforeGcUsed() - memoryInfo.getYoungBeforeGcUsed());
            memoryInfo.setOldAfterGcUsed(memoryInfo.getHeapAfterGcUsed() - memoryInfo.getYoungAfterGcUsed());
        }
        collector.saveMemoryInfo(memoryInfo);
    }
}
