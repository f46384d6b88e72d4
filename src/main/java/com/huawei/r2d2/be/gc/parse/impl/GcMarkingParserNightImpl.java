/*
 * Records G1 concurrent-cycle phases from [info][gc,marking] lines. Root region scan, concurrent
 * mark and concurrent cleanup each become an event with its duration in seconds and the
 * collector's current uptime, appended to the collector's event list. Only lines ending in "ms"
 * are timed, so start lines and other marking text are skipped. Unlike the pause events, these are
 * not made the collector's current GC event.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.GcConcurrentCleanupEvent;
import com.huawei.r2d2.be.gc.entity.GcConcurrentMarkEvent;
import com.huawei.r2d2.be.gc.entity.GcConcurrentRootScanEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * GC的并发解析器
 *
 */
@Slf4j
public class GcMarkingParserNightImpl implements GcLogEventParser {
    @Override
    public void parseGcLogLine(String logLine, GcLogEventCollector logEventCollector) {
        if (Objects.equals(logEventCollector.getNightLevel(), "info") && Objects.equals(logEventCollector.getNightTag(), "gc,marking")) {
            // The flag is set for every line with this level and tag, even one skipped below for
            // lacking the marker or a duration.
            logEventCollector.setReadLineNightPlus(true);

            // "GC(xx)"为关键标志
            int gcMarkIndex = logLine.indexOf("GC(");
            if (gcMarkIndex == -1) {
                return;
            }
            // 获取关键字符串
            String logInfo = logLine.substring(logLine.indexOf(" ", gcMarkIndex) + 1);
            // Start lines such as "Concurrent Mark (12.345s)" carry no millisecond duration and
            // are skipped here.
            if (!logInfo.endsWith("ms")) {
                return;
            }
            // The last token without its "ms", divided by 1000: "Concurrent Mark (12.345s,
            // 12.350s) 5.000ms" gives 0.005 s.
            log.debug("parse night plus [info][gc,marking]");
            // 记耗时 由ms转为：s
            double usedTime = Double.parseDouble(logInfo.substring(logInfo.lastIndexOf(" ") + 1, logInfo.length() - 2)) / 1000;

            // The root region scan is checked first and returns, so its line never reaches the
            // later prefix checks.
            if (logInfo.startsWith("Concurrent Scan Root Regions")) {
                // 扫描_阶段
                GcConcurrentRootScanEvent gcConcurrentRootScanEvent = new GcConcurrentRootScanEvent();
                gcConcurrentRootScanEvent.setGcPhase(GcPhaseEnum.CONCURRENT_ROOT_REGION_SCAN);
                gcConcurrentRootScanEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
                gcConcurrentRootScanEvent.setUsedTime(usedTime);
                log.debug("root region scan event info:{}", JsonUtil.toJson(gcConcurrentRootScanEvent));
                logEventCollector.getGcEventList().add(gcConcurrentRootScanEvent);
                return;
            }

            // The "(" (JDK 9-11) or a bare duration (JDK 12+) keeps out other lines that start with
            // "Concurrent Mark" but continue with different text.
            if (logInfo.startsWith("Concurrent Mark (") || logInfo.matches("Concurrent Mark [0-9.]+ms")) {
                // 标记_阶段
                GcConcurrentMarkEvent gcConcurrentMarkEvent = new GcConcurrentMarkEvent();
                gcConcurrentMarkEvent.setGcPhase(GcPhaseEnum.CONCURRENT_MARK);
                gcConcurrentMarkEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
                gcConcurrentMarkEvent.setUsedTime(usedTime);
                log.debug("concurrent mark event info:{}", JsonUtil.toJson(gcConcurrentMarkEvent));
                logEventCollector.getGcEventList().add(gcConcurrentMarkEvent);
                return;
            }

            // This branch is last, so a line matching none of the three prefixes adds no event.
            if (logInfo.startsWith("Concurrent Cleanup")) {
                // 清理_阶段
                GcConcurrentCleanupEvent gcConcurrentCleanupEvent = new GcConcurrentCleanupEvent();
                gcConcurrentCleanupEvent.setGcPhase(GcPhaseEnum.CONCURRENT_CLEANUP);
                gcConcurrentCleanupEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
                gcConcurrentCleanupEvent.setUsedTime(usedTime);
                log.debug("concurrent cleanup event info:{}", JsonUtil.toJson(gcConcurrentCleanupEvent));
                logEventCollector.getGcEventList().add(gcConcurrentCleanupEvent);
            }
        }
    }
}
