/*
 * Records one concurrent phase per instance, configured with a phase and a marker word. A line
 * must contain the marker as a whole space-separated word with words on both sides. The uptime
 * comes from the word before it and the duration from the second half of the "a/b" word after it.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Arrays;
import java.util.List;

public class ConcurrentPhaseParserCmsEightImpl implements GcLogEventParser {

    private String phaseContainsStr;
    private GcPhaseEnum phase;

    public ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum phase, String phaseContainsStr) {
        this.phaseContainsStr = phaseContainsStr;
        this.phase = phase;
    }

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        if (!line.contains(phaseContainsStr)) {
            return;
        }
        // The level is forced to DETAIL as soon as the marker appears, even if the line is
        // rejected below.
        collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
        GcLogEvent event = new GcLogEvent();
        event.setGcPhase(phase);
        List<String> lineSplitList = Arrays.asList(line.split(" "));
        int tagIndex = lineSplitList.indexOf(phaseContainsStr);
        // A marker that is only part of a word gives -1 here, so the line is dropped.
        if (tagIndex < 1 || lineSplitList.size() < tagIndex + 2) {
            return;
        }

        String uptimeStr = lineSplitList.get(tagIndex - 1);
        // Anything up to the first ')' is cut off, along with colons; with no ')' the whole word
        // is kept, so "1.234:" gives 1.234.
        int startBefore = uptimeStr.indexOf(")");

        double uptime = Double.parseDouble(uptimeStr.substring(startBefore + 1).replace(":", ""));

        event.setUptime(uptime);

        // For "0.010/0.020" the used time is 0.020; a word without '/' drops the event.
        String[] split = lineSplitList.get(tagIndex + 1).split("/");

        if (split.length < 2) {
            return;
        }

        event.setUsedTime(Double.parseDouble(split[1]));

        // The event gets no timestamp and does not become the current event, so a following Times
        // line still attaches to the previous pause.
        collector.getGcEventList().add(event);
        collector.setUptime(uptime);
    }

}
