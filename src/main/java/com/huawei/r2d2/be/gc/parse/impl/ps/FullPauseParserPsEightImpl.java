/*
 * Turns a Java 8 parallel collector "[Full GC" log line into a FullGcEvent and a heap snapshot.
 * parseGcLogLine skips other lines and settles the collector's detail level if none is set yet. It
 * then reads timestamp, uptime, cause and pause time, makes the event the collector's current one
 * and appends it to the event list. Last, parseMemory reads the "->" transitions, laid out
 * according to that detail level, and hands a GcLogMemoryInfo to collector.saveMemoryInfo.
 */
package com.huawei.r2d2.be.gc.parse.impl.ps;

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
public class FullPauseParserPsEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {

        if (!line.contains("[Full GC")) {
            return;
        }

        // The level is chosen once per collector: SIMPLE by default, DETAIL if this first full GC
        // line has a Metaspace section; later lines keep it.
        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            if (line.contains("[Metaspace:")) {
                collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            }
        }

        FullGcEvent event = new FullGcEvent();
        event.setGcPhase(GcPhaseEnum.PS_FULL_GC);
        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, collector));

        List<String> lineSplitList = Arrays.asList(line.split(" "));

        //8: full gc
        //GC时间
        String strTime = lineSplitList.get(collector.isTimeStampUsed() ? 1 : 0).replace(":", "");
        // The uptime token is the first space-separated token, or the second when a timestamp
        // prefix is in use; its colon is stripped, e.g. "12.345:" gives 12.345.
        double uptime = Double.parseDouble(strTime);
        event.setUptime(uptime);
        readFullGcCause(line, event);

        //Full GC 耗时 8: full gc
        int usedTimeIndex = GcLogEventParser.findUsedTimeIndex(lineSplitList, collector);
        event.setUsedTime(Double.parseDouble(lineSplitList.get(usedTimeIndex)));

        collector.setUptime(uptime);
        // Being the current event lets a following "[Times:" line attach its CPU figures to this
        // pause.
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);

        parseMemory(collector, lineSplitList, uptime);
    }

    private void readFullGcCause(String line, FullGcEvent event) {
        // The cause is the text from the first "(" to the next ") ", prefixed with "Full GC:",
        // e.g. "Full GC:Ergonomics".
        int gcStartIndex = line.indexOf("(") + 1;
        int gcEndIndex = line.indexOf(") ", gcStartIndex);
        StringBuilder gcCauseSB = new StringBuilder("Full GC:");
        gcCauseSB.append(line, gcStartIndex, gcEndIndex);
        event.setGcCause(gcCauseSB.toString());
    }


    private void parseMemory(GcLogEventCollector collector, List<String> lineSplitList, double uptime) {
        //记录堆内存前后占用大小 7478K->322K(20480K)，内存信息
        // [Tenured: 1012806K->292577K(2172928K), 2.2933654 secs]
        List<String> subLineSplitList = lineSplitList.stream().filter(item -> item.contains("->")).collect(Collectors.toList());
        if (subLineSplitList.isEmpty()) {
            //正常不会进来此处
            return;
        }

        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.setUptime(uptime);
        memoryInfo.setHeapOnly(true);

        if (Objects.equals(collector.getEightLevel(), GcEightLogLevelEnum.DETAIL)) {
            // Tokens are taken from the end with n transitions: young is n-4, heap is n-2 and
            // metaspace is n-1. With fewer than four, no memory info is saved.
            if (subLineSplitList.size() < 4) {
                return;
            }
            memoryInfo.setHeapOnly(false);
            //[DefNew: 181377K->12545K(196608K), 0.0547019 secs]
            memoryInfo.saveYoung(subLineSplitList.get(subLineSplitList.size() - 4).replace("]", ""));
            //1099555K->292577K(2369536K),
            memoryInfo.saveHeap(subLineSplitList.get(subLineSplitList.size() - 2).replace(",", ""));

            // Old space is heap minus young, e.g. a 2369536K heap commit minus a 196608K young
            // commit gives 2172928K.
            memoryInfo.setOldCommit(memoryInfo.getHeapCommit() - memoryInfo.getYoungCommit());
            memoryInfo.setOldBeforeGcUsed(memoryInfo.getHeapBeforeGcUsed() - memoryInfo.getYoungBeforeGcUsed());
            memoryInfo.setOldAfterGcUsed(memoryInfo.getHeapAfterGcUsed() - memoryInfo.getYoungAfterGcUsed());

            //[Metaspace: 163507K->163427K(1163264K)],
            memoryInfo.saveMetaspaceMemoryStr(subLineSplitList.get(subLineSplitList.size() - 1).replace("],", ""));
        } else {
            // A simple line carries only the total heap transition, so the first "->" token is
            // used after its trailing comma is removed.
            memoryInfo.saveHeap(subLineSplitList.get(0).replace(",", ""));
        }

        collector.saveMemoryInfo(memoryInfo);
    }

}
