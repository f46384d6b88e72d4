/*
 * Turns jdk8 G1 young and mixed pause lines into pause events, but only when the log is in the
 * detail format. If the collector has no format level yet, the first young or mixed line sets it,
 * and the stored level then decides for every later line. Each event gets its uptime, phase,
 * evacuation-failure flag, pause time and cause. It becomes both the current event and the newest
 * list entry.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * parse g1 gc pause detail
 *
 */
@Slf4j
public class DetailGcPauseParserEightImpl implements GcLogEventParser {
    /**
     * Parses jdk8 "(young)" and "(mixed)" pause lines when the log level is detail.
     *
     * @param line           Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        int pausedYoungTagIndex = line.indexOf("(young)");
        boolean isNeitherYoungNorMixed =
                pausedYoungTagIndex == -1 && !line.contains("(mixed)");
        if (isNeitherYoungNorMixed) {
            return;
        }
        // Runs before the level test, so the very first young or mixed line sets the level that it
        // is then tested against.
        checkEightLevel(line, eventCollector);

        if (GcEightLogLevelEnum.DETAIL.equals(eventCollector.getEightLevel())) {
            PauseYoungEvent event = new PauseYoungEvent();

            ZonedDateTime zonedDateTime = getZonedDateTime(line, eventCollector);
            event.setTimestamp(zonedDateTime);
            int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
            int uptimeSplitIndex = line.indexOf(':', readIndex);
            double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
            event.setUptime(uptime);

            GcPhaseEnum gcPhase = getGcPhaseEnum(line, pausedYoungTagIndex);
            event.setGcPhase(gcPhase);
            // evacuation failure status
            int failStrEndIndex = line.lastIndexOf(',');
            // The failure marker is the parenthesised text just before the last comma; "...
            // (to-space exhausted), 0.0234 secs]" yields "(to-space exhausted)".
            int failStrStartIndex = line.lastIndexOf('(', failStrEndIndex);
            String failStr = line.substring(failStrStartIndex, failStrEndIndex);
            boolean isEvacuationFailed = "(to-space exhausted)".equals(failStr) || "(to-space overflow)".equals(failStr);
            event.setEvacuationFailed(isEvacuationFailed);
            // get Usedtime
            int pauseTimeEndSplit = line.lastIndexOf(' ');
            // The pause time runs from two characters after that comma to the last space, which
            // gives 0.0234 in the example above.
            double pauseTime = Double.parseDouble(line.substring(failStrEndIndex + 2, pauseTimeEndSplit));
            event.setUsedTime(pauseTime);
            // get gc cause
            int causeStartIndex = line.indexOf('(', uptimeSplitIndex);
            int causeEndIndex = line.indexOf(')', causeStartIndex);
            String cause = line.substring(causeStartIndex + 1, causeEndIndex);
            event.setGcCause(cause);
            eventCollector.setCurrentGcEvent(event);
            eventCollector.getGcEventList().add(event);
            // set uptime
            eventCollector.setUptime(uptime);
            log.debug("event info:{}", JsonUtil.toJson(event));
        }
    }

    private GcPhaseEnum getGcPhaseEnum(String line, int pausedYoungTagIndex) {
        GcPhaseEnum gcPhase = GcPhaseEnum.MIXED;
        if (pausedYoungTagIndex != -1) {
            // "(initial-mark)" is looked for 8 characters after the start of "(young)", which is
            // its 7 characters plus one space.
            gcPhase = line.startsWith("(initial-mark)", pausedYoungTagIndex + 8)
                    ? GcPhaseEnum.INITIAL_MARK
                    : GcPhaseEnum.YOUNG;
        }
        return gcPhase;
    }

    private ZonedDateTime getZonedDateTime(String line, GcLogEventCollector eventCollector) {
        return GcLogEventParser.readGcLogTimeE(line, eventCollector);
    }

    private void checkEightLevel(String line, GcLogEventCollector eventCollector) {
        // Sets the level only while none is stored. A line containing "->" marks SIMPLE and any
        // other line marks DETAIL, and the choice then stays.
        if (Objects.isNull(eventCollector.getEightLevel())) {
            eventCollector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            if (line.contains("->")) {
                eventCollector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            }
        }
    }

}
