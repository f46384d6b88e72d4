package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcConcurrentMarkEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * parse g1 concurrent mark
 *
 */
@Slf4j
public class ConcurrentMarkParserEightImpl implements GcLogEventParser {

    /**
     * Parses jdk8 "concurrent-mark" lines; start, abort and reset-for-overflow lines only update the uptime,
     * other lines produce a concurrent mark event.
     *
     * @param line           Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        int startIndex = line.indexOf("concurrent-mark");
        if (startIndex == -1) {
            return;
        }
        double uptime = 0;
        // Start, abort and reset-for-overflow lines carry no duration. Only their uptime is read, and no event is
        // created.
        if (line.startsWith("concurrent-mark-start", startIndex)
                || line.startsWith("concurrent-mark-abort", startIndex)
                || line.startsWith("concurrent-mark-reset-for-overflow", startIndex)) {
            // The time part starts two characters after the last "]" before the tag, or at 0 if
            // there is none.
            int tagStartBeforeIndex = line.lastIndexOf("]", startIndex);
            int timeStartIndex = tagStartBeforeIndex == -1 ? 0 : tagStartBeforeIndex + 2 ;
            // the time part ends before ": [GC " preceding the tag
            String timeLine = line.substring(timeStartIndex, startIndex - 6);
            // The timestamp result is discarded, but the call still runs before isTimeStampUsed is
            // read.
            GcLogEventParser.readGcLogTimeE(timeLine, eventCollector);
            int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
            // timeLine already ends before the colon, so the rest of it is parsed whole without a
            // ':' search.
            uptime = Double.parseDouble(timeLine.substring(readIndex));
            log.debug("uptime is:{}", uptime);
        } else {
            ZonedDateTime zonedDateTime;
            zonedDateTime = GcLogEventParser.readGcLogTimeE(line, eventCollector);
            int readIndex = eventCollector.isTimeStampUsed() ? 30 : 0;
            int uptimeSplitIndex = line.indexOf(':', readIndex);
            uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
            // get pause time
            int pauseTimeSplitEnd = line.lastIndexOf(' ');
            int pauseTimeSplitStart = line.lastIndexOf(' ', pauseTimeSplitEnd - 1);
            double usedTime = Double.parseDouble(line.substring(pauseTimeSplitStart, pauseTimeSplitEnd));

            GcConcurrentMarkEvent event = new GcConcurrentMarkEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_MARK);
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
