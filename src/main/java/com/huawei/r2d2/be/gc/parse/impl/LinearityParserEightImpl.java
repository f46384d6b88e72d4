/*
 * Parses the CPU times line that follows a pause, marks the log as detail level, and computes a
 * parallelism ratio from user, sys and real seconds. The result is attached to the collector's
 * current pause event, such as one set by RemarkParserEightImpl; without one, it is dropped.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcEightLogLevelEnum;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * [Times: user=1.60 sys=0.66, real=0.19 secs]
 */
@Slf4j
public class LinearityParserEightImpl implements GcLogEventParser {

    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        if (!line.startsWith(" [Times:")) {
            return;
        }
        // Any Times line marks the log as detail level, whether or not an event is open.
        collector.setEightLevel(GcEightLogLevelEnum.DETAIL);
        // The leading space leaves an empty first element, so user, sys and real sit at indexes 2,
        // 3 and 4. The fixed offsets strip "user=", "real=", "sys=" and the comma after sys.
        String[] lineInfos = line.split(" ");
        String user = lineInfos[2];
        String sys = lineInfos[3];
        String real = lineInfos[4];
        String userTime = user.substring(5);
        String realTime = real.substring(5);
        String sysTime = sys.substring(4, sys.length() - 1);
        LinearityInfo linearity = new LinearityInfo();
        double realD = Double.parseDouble(realTime);
        BigDecimal userBigDecimal = new BigDecimal(userTime);
        BigDecimal sysBigDecimal = new BigDecimal(sysTime);
        linearity.setReal(realD);
        linearity.setSys(sysBigDecimal.doubleValue());
        linearity.setUser(userBigDecimal.doubleValue());
        // Linearity is (user + sys) / real, rounded half up to four places; for example, (1.60 +
        // 0.66) / 0.19 = 11.8947. A real time of 0 leaves it unset.
        if (realD > 0) {
            linearity.setLinearity(userBigDecimal.add(sysBigDecimal)
                    .divide(BigDecimal.valueOf(realD), 4, RoundingMode.HALF_UP).doubleValue());
        }
        if (Objects.nonNull(collector.getCurrentGcEvent())) {
            PauseEvent currentGcEvent = collector.getCurrentGcEvent();
            linearity.setPausePhase(currentGcEvent.getGcPhase().getStepKeyword());
            linearity.setUptime(currentGcEvent.getUptime());
            log.debug("linearity info:{}", JsonUtil.toJson(linearity));
            collector.getCurrentGcEvent().setLinearity(linearity);
        }
    }
}
