/*
 * Reads the "[Times: user=.. sys=.., real=.. secs]" tail of a line and attaches the user, sys and
 * real times, and their ratio, to the collector's current event.
 */
package com.huawei.r2d2.be.gc.parse.impl.cms;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LinearityParserCmsEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        if (!line.contains("[Times:")) {
            return;
        }
        // DETAIL is forced for any line holding "[Times:", before any further check.
        collector.setEightLevel(GcEightLogLevelEnum.DETAIL);

        String[] lineInfos = line.split(" ");

        // "[Times:" must be the fifth word from the end, so the line must end exactly as "[Times:
        // user=X sys=Y, real=Z secs]".
        if (lineInfos.length < 5 || !Objects.equals(lineInfos[lineInfos.length - 5], "[Times:")) {
            return;
        }
        // Times closing a concurrent phase, "[CMS-concurrent-mark: 0.010/0.020 secs] [Times: ...]",
        // belong to no pause.
        if (lineInfos.length >= 8 && lineInfos[lineInfos.length - 8].startsWith("[CMS-concurrent-")) {
            return;
        }
        String user = lineInfos[lineInfos.length - 4];
        String sys = lineInfos[lineInfos.length - 3];
        String real = lineInfos[lineInfos.length - 2];

        String userTime = user.replace("user=", "");
        String realTime = real.replace("real=", "");
        // Only the sys word ends in a comma, so only it needs that strip.
        String sysTime = sys.replace("sys=", "").replace(",", "");

        LinearityInfo linearity = new LinearityInfo();

        BigDecimal realBigDecimal = new BigDecimal(realTime);
        BigDecimal userBigDecimal = new BigDecimal(userTime);
        BigDecimal sysBigDecimal = new BigDecimal(sysTime);

        linearity.setReal(realBigDecimal.doubleValue());
        linearity.setSys(sysBigDecimal.doubleValue());
        linearity.setUser(userBigDecimal.doubleValue());
        // The ratio is (user + sys) / real, rounded half-up to 4 places: user 0.08, sys 0.01, real
        // 0.03 gives 3.0. With real at 0 the ratio is left unset, since BigDecimal division by
        // zero would throw.
        if (realBigDecimal.doubleValue() > 0) {
            linearity.setLinearity(userBigDecimal.add(sysBigDecimal).divide(realBigDecimal, 4, RoundingMode.HALF_UP).doubleValue());
        }

        // The pause's figures are attached only to the latest event, and only when it is a
        // PauseEvent. Otherwise they are dropped.
        if (Objects.isNull(collector.getCurrentGcEvent())) {
            return;
        }

        if (collector.getCurrentGcEvent() instanceof PauseEvent) {
            PauseEvent currentGcEvent = collector.getCurrentGcEvent();
            // The phase keyword and uptime are copied from the event so the figures can be matched
            // to it.
            linearity.setPausePhase(currentGcEvent.getGcPhase().getStepKeyword());
            linearity.setUptime(currentGcEvent.getUptime());
            collector.getCurrentGcEvent().setLinearity(linearity);
        }
    }
}
