/*
 * Turns a pause line tagged "(young)" or "(mixed)" into a PauseYoungEvent, but only when the
 * collector's log level is SIMPLE. parseGcLogLine filters lines and, if no level is set yet, picks
 * one from the first matching line. simpleLogResolve then reads the timestamp, phase,
 * evacuation-failure flag, heap figures, cause, uptime and pause time by position in the text. It
 * saves the memory info, makes the event current, appends it and advances the collector's uptime.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SimpleGcPauseParserEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // This is -1 when the tag is absent. It later decides the phase and marks where
        // "(initial-mark)" would follow.
        int pausedYoungTagIndex = line.indexOf("(young)");
        if (pausedYoungTagIndex == -1 && !line.contains("(mixed)")) {
            return;
        }

        // The first matching line fixes the level; an arrow ("->") in it means SIMPLE. Other
        // parsers in this package may already have set DETAIL, and then this parser ignores every
        // line.
        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            if (line.contains("->")) {
                collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            }
        }

        if (GcEightLogLevelEnum.SIMPLE.equals(collector.getEightLevel())) {
            simpleLogResolve(line, collector, pausedYoungTagIndex);
        }
    }

    private void simpleLogResolve(String line, GcLogEventCollector collector, int pausedYoungTagIndex) {
        PauseYoungEvent event = PauseYoungEvent.builder().build();

        ZonedDateTime zonedDateTime = GcLogEventParser.readGcLogTimeE(line, collector);
        event.setTimestamp(zonedDateTime);

        GcPhaseEnum gcPhase = GcPhaseEnum.MIXED;
        // "(young)" is 7 characters, so +8 skips the tag and one separator. For "(young)
        // (initial-mark)" with the tag at 10, the check starts at 18.
        if (pausedYoungTagIndex >= 0) {
            gcPhase = line.startsWith("(initial-mark)", pausedYoungTagIndex + 8) ?
                GcPhaseEnum.INITIAL_MARK : GcPhaseEnum.YOUNG;
        }
        event.setGcPhase(gcPhase);
        // The heap text sits between the last space before the last comma and that comma: "...
        // 24M->8M(256M), 0.0051 secs]" gives "24M->8M(256M)".
        int memoryStrEndIndex = line.lastIndexOf(',');
        int memoryStrStartIndex = line.lastIndexOf(' ', memoryStrEndIndex);

        // A "--" directly before that space sets the failure flag. The space must be at index 2 or
        // later, or substring throws.
        boolean isEvacuationFailed = "--".equals(line.substring(memoryStrStartIndex - 2, memoryStrStartIndex));
        event.setEvacuationFailed(isEvacuationFailed);

        String memoryInfoStr = line.substring(memoryStrStartIndex + 1, memoryStrEndIndex);

        GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
        memoryInfo.saveHeap(memoryInfoStr);

        // skip the leading date stamp when present
        int readIndex = 0;
        if (collector.isTimeStampUsed()) {
            readIndex = 30;
        }
        // The uptime runs from readIndex to the next ':'. The cause is inside the first
        // parentheses after it: "1.234: [GC pause (G1 Evacuation Pause) (young)" gives 1.234 and
        // "G1 Evacuation Pause".
        int uptimeSplitIndex = line.indexOf(':', readIndex);
        int causeStartIndex = line.indexOf('(', uptimeSplitIndex);
        int causeEndIndex = line.indexOf(')', causeStartIndex);
        String cause = line.substring(causeStartIndex + 1, causeEndIndex);

        event.setGcCause(cause);

        int pauseTimeSplit = line.lastIndexOf(' ');

        double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
        // The pause time starts two characters after the memory comma, past ", ", and ends at the
        // last space: ", 0.0051 secs]" gives 0.0051.
        double pauseTime = Double.parseDouble(line.substring(memoryStrEndIndex + 2, pauseTimeSplit));

        event.setUsedTime(pauseTime);
        event.setUptime(uptime);

        memoryInfo.setUptime(uptime);
        // Only whole-heap figures were read, so no young/old split is recorded.
        memoryInfo.setHeapOnly(true);

        collector.saveMemoryInfo(memoryInfo);
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);
        collector.setUptime(uptime);

        log.debug("event info:{}", JsonUtil.toJson(event));
    }

}
