/*
 * Reads jdk9+ unified-log "[info][gc,cpu]" lines, using the level and tag already stored on the
 * collector, and attaches user, sys and real times plus their ratio to the collector's current
 * pause event. Any line seen under that level and tag sets the read-line flag, even one with no
 * "GC(" id. Lines whose text after the id does not start with "User=" are skipped. When there is
 * no current event, the figures are dropped.
 */
package com.huawei.r2d2.be.gc.parse.impl;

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
 * Parses [info][gc,cpu] lines of jdk9+ unified gc logs.
 */
@Slf4j
public class GcCpuInfoParserNightImpl implements GcLogEventParser {
    /**
     * [6.318s][info][gc,cpu       ] GC(5) User=0.08s Sys=0.01s Real=0.02s
     * @param line           Log line to be parse
     * @param eventCollector G1 log event aggregator
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector eventCollector) {
        if (Objects.equals(eventCollector.getNightLevel(), "info") && Objects.equals(eventCollector.getNightTag(),
                "gc,cpu")) {
            eventCollector.setReadLineNightPlus(true);
            // locate the gc id
            int startIndex = line.indexOf("GC(");
            if (startIndex == -1) {
                return;
            }
            log.debug("parse night plus [info][gc,cpu]");
            // Takes the text after the first space that follows "GC(", so "GC(5) User=0.08s
            // Sys=0.01s Real=0.02s" becomes "User=0.08s Sys=0.01s Real=0.02s".
            String logInfo = line.substring(line.indexOf(" ", startIndex) + 1);
            if(logInfo.startsWith("User=")){
                String[] lineInfos = logInfo.split(" ");
                String user = lineInfos[0];
                String sys = lineInfos[1];
                String real = lineInfos[2];
                // The prefixes "User=" and "Real=" are 5 characters and "Sys=" is 4, and the
                // trailing "s" is cut off, giving 0.08, 0.01 and 0.02.
                String userTime = user.substring(5, user.length()-1);
                String realTime = real.substring(5, real.length()-1);
                String sysTime = sys.substring(4, sys.length()-1);
                LinearityInfo linearity = new LinearityInfo();
                double realD = Double.parseDouble(realTime);
                BigDecimal userBigDecimal =new BigDecimal(userTime);
                BigDecimal sysBigDecimal =new BigDecimal(sysTime);
                linearity.setReal(realD);
                linearity.setSys(sysBigDecimal.doubleValue());
                linearity.setUser(userBigDecimal.doubleValue());
                // Linearity is (user + sys) / real to 4 places, rounded half-up: (0.08 + 0.01) /
                // 0.02 = 4.5000. A zero real time leaves it unset, so there is no division by
                // zero.
                if(realD > 0d){
                    BigDecimal bigDecimal = userBigDecimal.add(sysBigDecimal).divide(BigDecimal.valueOf(realD),
                            4, RoundingMode.HALF_UP);
                    linearity.setLinearity(bigDecimal.doubleValue());
                }
                if(Objects.nonNull(eventCollector.getCurrentGcEvent())){
                    PauseEvent currentGcEvent = eventCollector.getCurrentGcEvent();
                    linearity.setPausePhase(currentGcEvent.getGcPhase().getStepKeyword());
                    linearity.setUptime(currentGcEvent.getUptime());
                    log.debug("linearity info:{}",JsonUtil.toJson(linearity));
                    eventCollector.getCurrentGcEvent().setLinearity(linearity);
                }
            }
        }
    }

}
