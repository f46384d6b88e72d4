/*
 * Reads jdk8 G1 concurrent-cleanup lines. Every matching line moves the collector's uptime
 * forward. Only the "-end" line, which carries a duration, also appends a concurrent cleanup event
 * to the event list. That event is not made the collector's current event.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcConcurrentCleanupEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * parse g1 cleanup eight concurrent
 *
 */
@Slf4j
public class ConcurrentCleanupParserEightImpl implements GcLogEventParser {

    /**
     * Parses jdk8 "concurrent-cleanup" lines; only the end line produces an event.
     *
     * @param line          Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        int startIndex;
        if ((startIndex = line.indexOf("concurrent-cleanup")) == -1) {
            return;
        }
        ZonedDateTime zonedDateTime = GcLogEventParser.readGcLogTimeE(line, eventCollector);
        // The uptime runs from offset 30 when timestamps are used, otherwise from the start, up to
        // the first ':' after that point; "5.678: [GC concurrent-cleanup-end, ..." gives 5.678.
        int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
        int uptimeSplitIndex = line.indexOf(':', readIndex);
        double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
        if (line.startsWith("concurrent-cleanup-end", startIndex)) {
            // get pause time
            int pauseTimeSplitEnd = line.lastIndexOf(' ');
            // The duration sits between the last two spaces; for "..., 0.0001234 secs]" the
            // substring is " 0.0001234", and parseDouble ignores the leading space.
            int pauseTimeSplitStart = line.lastIndexOf(' ', pauseTimeSplitEnd - 1);
            double usedTime = Double.parseDouble(line.substring(pauseTimeSplitStart, pauseTimeSplitEnd));

            GcConcurrentCleanupEvent event = new GcConcurrentCleanupEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_CLEANUP);
            event.setTimestamp(zonedDateTime);
            event.setUptime(uptime);
            event.setUsedTime(usedTime);
            log.debug("event info:{}", JsonUtil.toJson(event));
            eventCollector.getGcEventList().add(event);
        }
        // set uptime
        eventCollector.setUptime(uptime);
    }

}
