/*
 * Reads jdk8 G1 concurrent-root-region-scan lines. parseGcLogLine branches on whether the tag is
 * the "-end" variant. The start path only reads the uptime, while the end path also reads the
 * duration and appends a root region scan event to the collector's list. Either way the returned
 * uptime becomes the collector's uptime, and the event is never made the current event.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcConcurrentRootScanEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * parse g1 concurrent root region scan eight
 *
 */
@Slf4j
public class ConcurrentRootScanParserEightImpl implements GcLogEventParser {

    /**
     * Parses jdk8 "concurrent-root-region-scan" lines; only the end line produces an event.
     *
     * @param line           Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        int startIndex;
        if ((startIndex = line.indexOf("concurrent-root-region-scan")) == -1) {
            return;
        }
        double uptime = 0;
        if (line.startsWith("concurrent-root-region-scan-end", startIndex)) {
            uptime = concurrentRootRegionScanEndResolve(line, eventCollector, startIndex);
        } else {
            uptime = concurrentRootRegionScanStartResolve(line, eventCollector);
        }
        // set uptime
        eventCollector.setUptime(uptime);
    }

    /**
     * Reads the uptime as the text from offset 30 (timestamps used) or 0 up to the next ':'. No
     * event is created.
     */
    private double concurrentRootRegionScanStartResolve(String line, GcLogEventCollector eventCollector) {
        GcLogEventParser.readGcLogTimeE(line, eventCollector);
        int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
        int uptimeSplitIndex = line.indexOf(':', readIndex);
        double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
        log.debug("uptime is:{}", uptime);
        return uptime;
    }

    private double concurrentRootRegionScanEndResolve(String line, GcLogEventCollector eventCollector, int startIndex) {
        // An end line may have other text in front of it: everything up to the last ')' before the
        // tag is dropped, and the slice ends at the first ']' after the tag. When there is no such
        // ')', the whole line is used.
        int tagStartBeforeIndex = line.lastIndexOf(")", startIndex);
        int timeStartIndex = tagStartBeforeIndex == -1 ? 0 : tagStartBeforeIndex + 1;
        int endIndex = tagStartBeforeIndex == -1 ? line.length() : line.indexOf("]", startIndex);
        String timeLine = line.substring(timeStartIndex, endIndex).trim();
        ZonedDateTime zonedDateTime = GcLogEventParser.readGcLogTimeE(timeLine, eventCollector);
        int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
        int uptimeSplitIndex = timeLine.indexOf(':', readIndex);
        double uptime = Double.parseDouble(timeLine.substring(readIndex, uptimeSplitIndex));
        // get pause time
        int pauseTimeSplitEnd = timeLine.lastIndexOf(' ');
        int pauseTimeSplitStart = timeLine.lastIndexOf(' ', pauseTimeSplitEnd - 1);
        double usedTime = Double.parseDouble(timeLine.substring(pauseTimeSplitStart, pauseTimeSplitEnd));
        GcConcurrentRootScanEvent event = new GcConcurrentRootScanEvent();
        event.setGcPhase(GcPhaseEnum.CONCURRENT_ROOT_REGION_SCAN);
        event.setTimestamp(zonedDateTime);
        event.setUptime(uptime);
        event.setUsedTime(usedTime);
        eventCollector.getGcEventList().add(event);
        log.debug("event info:{}", JsonUtil.toJson(event));
        return uptime;
    }


}
