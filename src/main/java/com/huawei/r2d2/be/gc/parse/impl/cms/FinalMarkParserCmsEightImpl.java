/*
 * Turns a line containing "(CMS Final Remark)" into a PauseEvent of phase CMS_FINAL_REMARK.
 * Timestamp, uptime, duration, registration and memory parsing are left to OldGcInfoParser.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FinalMarkParserCmsEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        if (!line.contains("(CMS Final Remark)")) {
            return;
        }

        // When no level is set yet, "CMS-remark:" means DETAIL, otherwise SIMPLE. OldGcInfoParser
        // reads the old-generation figures only under DETAIL.
        if (Objects.isNull(collector.getEightLevel())) {
            collector.setEightLevel(GcEightLogLevelEnum.SIMPLE);
            if (line.contains("CMS-remark:")) {
                collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
            }
        }

        PauseEvent event = new PauseEvent();

        event.setGcPhase(GcPhaseEnum.CMS_FINAL_REMARK);

        OldGcInfoParser.parseGcLogLine(line, event, collector);
    }

}
