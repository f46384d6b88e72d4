/*
 * Reads the "[Times: user=.. sys=.., real=.. secs]" trailer of a Java 8 parallel collector log and
 * computes (user + sys) / real. That ratio is attached to the collector's current event, with its
 * phase keyword and uptime, but only when that event is a PauseEvent.
 */
package com.huawei.r2d2.be.gc.parse.impl.ps;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * PS GC 收集器 [Times: user=1.31 sys=0.00, real=1.31 secs]
 */
@Slf4j
public class LinearityParserPsEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        if (!line.contains("[Times:")) {
            return;
        }

        // Any Times trailer sets the level to DETAIL, overriding a SIMPLE level chosen earlier,
        // even if the token check below then rejects the line.
        collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
        String[] lineInfos = line.split(" ");

        // The last five tokens must be "[Times:", "user=..", "sys=..,", "real=.." and "secs]"; any
        // other layout is ignored.
        if (lineInfos.length < 5 || !Objects.equals(lineInfos[lineInfos.length - 5], "[Times:")) {
            return;
        }

        String user = lineInfos[lineInfos.length - 4];
        String sys = lineInfos[lineInfos.length - 3];
        String real = lineInfos[lineInfos.length - 2];

        String userTime = user.replace("user=", "");
        String sysTime = sys.replace("sys=", "").replace(",", "");
        String realTime = real.replace("real=", "");

        LinearityInfo linearity = new LinearityInfo();

        BigDecimal userBigDecimal = new BigDecimal(userTime);
        BigDecimal sysBigDecimal = new BigDecimal(sysTime);
        BigDecimal realBigDecimal = new BigDecimal(realTime);

        linearity.setUser(userBigDecimal.doubleValue());
        linearity.setSys(sysBigDecimal.doubleValue());
        linearity.setReal(realBigDecimal.doubleValue());

        // For user 1.31, sys 0.00 and real 1.31 the ratio is 1.0000 at four decimals. A zero real
        // time leaves it unset, as BigDecimal division by zero throws.
        if (realBigDecimal.doubleValue() > 0) {
            linearity.setLinearity(
                    userBigDecimal.add(sysBigDecimal).divide(realBigDecimal, 4, RoundingMode.HALF_UP)
                            .doubleValue());
        }

        if (Objects.isNull(collector.getCurrentGcEvent())) {
            return;
        }

        // Only pause events take the linearity; the phase keyword and uptime are copied from that
        // event.
        if (collector.getCurrentGcEvent() instanceof PauseEvent) {
            PauseEvent currentGcEvent = collector.getCurrentGcEvent();
            linearity.setPausePhase(currentGcEvent.getGcPhase().getStepKeyword());
            linearity.setUptime(currentGcEvent.getUptime());
            collector.getCurrentGcEvent().setLinearity(linearity);
        }
    }
}
