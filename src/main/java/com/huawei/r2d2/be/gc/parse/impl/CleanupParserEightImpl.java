/*
 * Turns a jdk8 G1 "[GC cleanup" pause line into a cleanup event and ignores every other line. The
 * event is appended to the collector's event list and also made its current event. The collector's
 * uptime then advances to the line's uptime.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcCleanupEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * parse g1 cleanup eight
 *
 */
@Slf4j
public class CleanupParserEightImpl implements GcLogEventParser {

    /**
     * Parses a jdk8 "[GC cleanup" pause line.
     *
     * @param line          Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        if (!line.contains("[GC cleanup")) {
            return;
        }
        String[] cleanupSplits = line.split(" ");
        ZonedDateTime zonedDateTime = GcLogEventParser.readGcLogTimeE(line, eventCollector);
        // The uptime is the first space-separated token, or the second when timestamps are used,
        // with its trailing character cut off: "12.345:" gives 12.345.
        int startIndex = eventCollector.isTimeStampUsed() ? 1 : 0;
        double uptime = Double.parseDouble(cleanupSplits[startIndex].substring(0, cleanupSplits[startIndex].length() - 1));
        // The pause time is the second-to-last token, so a line ending "0.0012345 secs]" gives
        // 0.0012345.
        double pauseTime = Double.parseDouble(cleanupSplits[cleanupSplits.length - 2]);
        GcCleanupEvent event = new GcCleanupEvent();
        event.setGcPhase(GcPhaseEnum.CLEANUP);
        event.setTimestamp(zonedDateTime);
        event.setUptime(uptime);
        event.setUsedTime(pauseTime);
        log.debug("event info:{}", JsonUtil.toJson(event));
        eventCollector.setCurrentGcEvent(event);
        eventCollector.getGcEventList().add(event);
        // set uptime
        eventCollector.setUptime(uptime);
    }


}
