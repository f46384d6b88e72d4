/*
 * Turns a remark line into a GcRemarkEvent with its timestamp, uptime and pause time. The event
 * becomes the collector's current event, so a following Times line can attach linearity to it. It
 * is also appended to the event list, and the collector's uptime is updated.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcRemarkEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

/**
 * [GC remark 2021-07-02T10:15:07.317+0800: 0.829: [Rescan (parallel) , 0.0006203 secs]
 */
@Slf4j
public class RemarkParserEightImpl implements GcLogEventParser {
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        int remarkIndex = line.indexOf("[GC remark");
        if (remarkIndex == -1) {
            return;
        }
        ZonedDateTime zonedDateTime = GcLogEventParser.readGcLogTimeE(line, collector);
        // skip the leading date stamp when it is present
        int readIndex = collector.isTimeStampUsed() ? 30 : 0;
        // Uptime is the text from readIndex up to the next colon.
        int uptimeSplitIndex = line.indexOf(':', readIndex);
        double uptime = Double.parseDouble(line.substring(readIndex, uptimeSplitIndex));
        // The pause time is the token between the last two spaces, such as " 0.0006203" before
        // "secs]". parseDouble ignores the leading space that the substring keeps.
        int pauseTimeSplitEnd = line.lastIndexOf(' ');
        int pauseTimeSplitStart = line.lastIndexOf(' ', pauseTimeSplitEnd - 1);
        double pauseTime = Double.parseDouble(line.substring(pauseTimeSplitStart, pauseTimeSplitEnd));

        GcRemarkEvent event = new GcRemarkEvent();
        event.setGcPhase(GcPhaseEnum.REMARK);
        event.setTimestamp(zonedDateTime);
        event.setUptime(uptime);
        event.setUsedTime(pauseTime);
        log.debug("event info:{}", JsonUtil.toJson(event));
        collector.setCurrentGcEvent(event);
        collector.getGcEventList().add(event);
        collector.setUptime(uptime);
    }
}
