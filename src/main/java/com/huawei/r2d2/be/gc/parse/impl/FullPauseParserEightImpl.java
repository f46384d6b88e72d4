/*
 * Turns a jdk8 "[Full GC" line into a full GC event with uptime, cause and pause time. The event
 * becomes the collector's current event and is appended to its list, and the collector's uptime
 * advances. A heap-only memory snapshot taken from the line is saved only while the collector has
 * no current memory info.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.FullGcEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * parse full gc eight type
 *
 */
@Slf4j
public class FullPauseParserEightImpl implements GcLogEventParser {
    /**
     * Parses a jdk8 "[Full GC" line.
     *
     * @param line           Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        int startIndex;
        if ((startIndex = line.indexOf("[Full GC")) == -1) {
            return;
        }
        FullGcEvent event = new FullGcEvent();
        event.setGcPhase(GcPhaseEnum.FULL_GC);
        // get timestamp
        event.setTimestamp(GcLogEventParser.readGcLogTimeE(line, eventCollector));
        // get uptime
        int readIndex = (eventCollector.isTimeStampUsed() ? 30 : 0);
        int uptimeSplitIndex = line.indexOf(':', readIndex);
        double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
        event.setUptime(uptime);
        // get gc cause
        int causeStartIndex = line.indexOf('(', uptimeSplitIndex);
        int causeEndIndex = line.indexOf(')', causeStartIndex);
        // A cause that itself ends in ")" is kept whole. For "(System.gc())" the first ')' is
        // followed by another, so the end moves one place on and the cause is "System.gc()".
        if (')' == line.charAt(causeEndIndex + 1)) {
            causeEndIndex++;
        }
        String cause = line.substring(causeStartIndex + 1, causeEndIndex);
        event.setGcCause(cause);

        // get memory info and Usedtime
        int memoryEndIndex = line.lastIndexOf(",");
        // The memory text is the token before the last comma, such as "1024M->512M(2048M)" from "
        // 1024M->512M(2048M), 0.5 secs]". The pause time runs from two characters after that comma
        // to the last space, giving 0.5 here.
        int memoryStartIndex = line.lastIndexOf(" ", memoryEndIndex);
        String memoryInfoStr = line.substring(memoryStartIndex + 1, memoryEndIndex);
        int lastSpaceIndex = line.lastIndexOf(" ");
        double pauseTime = Double.parseDouble(line.substring(memoryEndIndex + 2, lastSpaceIndex));
        event.setUsedTime(pauseTime);
        if (Objects.isNull(eventCollector.getCurrentMemoryInfo())) {
            // save memory info with event
            GcLogMemoryInfo memoryInfo = new GcLogMemoryInfo();
            memoryInfo.setHeapOnly(true);
            memoryInfo.setUptime(uptime);
            memoryInfo.saveHeap(memoryInfoStr);
            eventCollector.saveMemoryInfo(memoryInfo);
        }
        // set event
        eventCollector.setCurrentGcEvent(event);
        eventCollector.getGcEventList().add(event);
        // set uptime
        eventCollector.setUptime(uptime);
        log.debug("event info:{}", JsonUtil.toJson(event));
    }

}
