/*
 * Builds one GcLogMemoryInfo per collection from the [gc,heap] lines logged at debug or info level
 * around a GC. A "Heap before GC" line opens a new record on the collector and puts the parser in
 * the before phase, and "Heap after GC" switches it to the after phase. Later lines (garbage-first
 * heap totals, region size, Eden and Old region counts, Metaspace) fill the before or after fields
 * according to that phase. The after-phase Metaspace line completes the record and passes it to
 * collector.saveMemoryInfo. The phase, token indices and the last Eden and Old region counts
 * persist in fields between lines, so lines must arrive in log order.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * 内存明细解析
 *
 */
@Slf4j
public class GcLogMemoryParserNightImpl implements GcLogEventParser {

    /**
     * GC前
     */
    private static final String HEAP_BEFORE_GC = "Heap before GC";

    /**
     * GC后
     */
    private static final String HEAP_AFTER_GC = "Heap after GC";

    /**
     * 高版本GC
     */
    private static final String HIGH_LEVEL_GC = " garbage-first";

    /**
     * Eden区
     */
    private static final String EDEN_REGIONS = "Eden regions";

    /**
     * 老年代
     */
    private static final String OLD_REGIONS = "Old regions";

    /**
     * 默认索引
     */
    private static final int DEFAULT_INDEX = -1;

    /**
     * 当前的阶段(GC前 GC后)
     */
    private String currentGcStep = HEAP_BEFORE_GC;

    /**
     * 总内存索引
     */
    private int totalIndex = DEFAULT_INDEX;

    /**
     * 已用内存索引
     */
    private int usedIndex = DEFAULT_INDEX;

    /**
     * 内存分割后的字符串数组
     */
    private String[] logArr;

    /**
     * Eden提交区
     */
    private String commitEdenRegions;

    /**
     * 老生代变化
     */
    private String oldRegionsChange;

    @Override
    public void parseGcLogLine(String logLine, GcLogEventCollector logEventCollector) {
        // [gc,heap]标记内存使用情况
        if (Objects.equals(logEventCollector.getNightTag(), "gc,heap") &&
            (Objects.equals(logEventCollector.getNightLevel(), "debug") ||
                Objects.equals(logEventCollector.getNightLevel(), "info"))) {
            logEventCollector.setReadLineNightPlus(true);

            // "GC(xx)"为关键标志
            int gcMarkIndex = logLine.indexOf("GC(");
            if (gcMarkIndex == -1) {
                return;
            }

            log.debug("parse night plus [{}][gc,heap]", logEventCollector.getNightLevel());
            // 获取关键字符串
            String logInfo = logLine.substring(logLine.indexOf(" ", gcMarkIndex) + 1);

            // Heap lines are handled first. That call also returns true for any line while the
            // collector holds no current record, so the branches below always have a non-null
            // record.
            if (parseHeapMemory(logInfo, logEventCollector)) {
                return;
            }

            GcLogMemoryInfo gcLogMemoryInfo = logEventCollector.getCurrentMemoryInfo();

            // 内存分割后的字符串数组
            logArr = logInfo.split(" ");

            // Parses Survivors Memory
            if (parseSurvivorsMemory(logInfo, gcLogMemoryInfo)) {
                return;
            }

            // Parses Eden Memory
            if (parseEdenMemory(logInfo)) {
                return;
            }

            // Parses Old Memory
            if (parseOldMemory(logInfo)) {
                return;
            }

            // Parses Metaspace Memory
            parseMetaspaceMemory(logEventCollector, logInfo, gcLogMemoryInfo);
        }
    }

    /**
     * Returns true when the line was consumed: a before or after header, a garbage-first heap
     * line, or any line seen while no record is open. A record is opened only by "Heap before GC"
     * and cleared by the pause parser after the GC.
     */
    private boolean parseHeapMemory(String logInfo, GcLogEventCollector logEventCollector) {
        GcLogMemoryInfo gcLogMemoryInfo;
        // gc前
        if (logInfo.startsWith(HEAP_BEFORE_GC)) {
            gcLogMemoryInfo = new GcLogMemoryInfo();
            logEventCollector.setCurrentMemoryInfo(gcLogMemoryInfo);
            currentGcStep = HEAP_BEFORE_GC;

            parseHeapInfo(logInfo);

            // The header usually carries no "total" or "used" tokens, so the indices stay -1 and
            // only the record and phase change.
            if (Objects.equals(DEFAULT_INDEX, totalIndex) || Objects.equals(DEFAULT_INDEX, usedIndex)) {
                return true;
            }
            gcLogMemoryInfo.setHeapBeforeGcUsed(gcLogMemoryInfo.parseMemory2B(logArr[usedIndex]));

            // 索引复位
            totalIndex = DEFAULT_INDEX;
            usedIndex = DEFAULT_INDEX;
            return true;
        }

        // This happens before any "Heap before GC" line or after the pause parser has cleared the
        // record.
        gcLogMemoryInfo = logEventCollector.getCurrentMemoryInfo();
        if (Objects.isNull(gcLogMemoryInfo)) {
            return true;
        }

        // gc后
        if (logInfo.startsWith(HEAP_AFTER_GC)) {
            parseHeapInfo(logInfo);

            currentGcStep = HEAP_AFTER_GC;
            if (Objects.equals(DEFAULT_INDEX, totalIndex) || Objects.equals(DEFAULT_INDEX, usedIndex)) {
                return true;
            }
            gcLogMemoryInfo.setHeapAfterGcUsed(gcLogMemoryInfo.parseMemory2B(logArr[usedIndex]));
            // The total token carries a trailing comma, as in "total 262144K,", which is cut off
            // before conversion.
            gcLogMemoryInfo.setHeapCommit(gcLogMemoryInfo.parseMemory2B(logArr[totalIndex].substring(0, logArr[totalIndex].length() - 1)));
            totalIndex = DEFAULT_INDEX;
            usedIndex = DEFAULT_INDEX;
            return true;
        }

        // 高版本gc
        if (parseHighLevelGc(logInfo, gcLogMemoryInfo)) {
            return true;
        }
        return false;
    }

    /**
     * The constant's leading space matches logs where two spaces follow the GC marker, so logInfo
     * begins with " garbage-first heap   total 262144K, used 24576K ...".
     */
    private boolean parseHighLevelGc(String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        if (logInfo.startsWith(HIGH_LEVEL_GC)) {

            // Heap before GC
            if (Objects.equals(currentGcStep, HEAP_BEFORE_GC)) {
                parseHeapInfo(logInfo);

                gcLogMemoryInfo.setHeapBeforeGcUsed(gcLogMemoryInfo.parseMemory2B(logArr[usedIndex]));
                totalIndex = DEFAULT_INDEX;
                usedIndex = DEFAULT_INDEX;
                return true;
            }

            // Heap after GC
            if (Objects.equals(currentGcStep, HEAP_AFTER_GC)) {
                parseHeapInfo(logInfo);

                gcLogMemoryInfo.setHeapAfterGcUsed(gcLogMemoryInfo.parseMemory2B(logArr[usedIndex]));
                gcLogMemoryInfo.setHeapCommit(gcLogMemoryInfo.parseMemory2B(logArr[totalIndex].substring(0, logArr[totalIndex].length() - 1)));

                totalIndex = DEFAULT_INDEX;
                usedIndex = DEFAULT_INDEX;
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "  region size 1024K, 24 young (24576K), 1 survivors (1024K)". The first
     * parentheses give the young size and the next ones give the survivor size.
     */
    private boolean parseSurvivorsMemory(String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        if (logInfo.startsWith("  region size")) {

            // region size 1024K, young (4096K), survivors (1024K)
            int youngStart = logInfo.indexOf("(") + 1;
            int youngEnd = logInfo.indexOf(")", youngStart);
            String youngSize = logInfo.substring(youngStart, youngEnd);

            int survivorsStart = logInfo.indexOf("(", youngEnd) + 1;
            String survivorsSize = logInfo.substring(survivorsStart, logInfo.indexOf(")", survivorsStart));

            long survivorsSizeLong = gcLogMemoryInfo.parseMemory2B(survivorsSize);
            long youngSizeLong = gcLogMemoryInfo.parseMemory2B(youngSize);

            if (Objects.equals(currentGcStep, HEAP_BEFORE_GC)) {
                gcLogMemoryInfo.setSurvivorBeforeGcUsed(survivorsSizeLong);
                // Before GC, Eden used is young minus survivors: 24576K − 1024K = 23552K.
                gcLogMemoryInfo.setEdenBeforeGcUsed(youngSizeLong - survivorsSizeLong);
            }

            if (Objects.equals(currentGcStep, HEAP_AFTER_GC)) {

                // 截取region size的数值
                long regionSize = gcLogMemoryInfo.parseMemory2B(logInfo.substring(14, logInfo.indexOf(",", 14)));

                // Region counts come from the Eden and Old lines seen before this one and are kept
                // from line to line. For example, with 115 committed Eden regions of 1024K, Eden
                // commit is 115 × 1024K.
                if (Objects.nonNull(commitEdenRegions)) {
                    gcLogMemoryInfo.setEdenCommit(Integer.parseInt(commitEdenRegions) * regionSize);
                }

                if (Objects.nonNull(oldRegionsChange)) {
                    // For "33->33", old used before and after are each 33 × the region size.
                    String[] split = oldRegionsChange.split("->");
                    gcLogMemoryInfo.setOldBeforeGcUsed(Integer.parseInt(split[0]) * regionSize);
                    gcLogMemoryInfo.setOldAfterGcUsed(Integer.parseInt(split[1]) * regionSize);
                }

                gcLogMemoryInfo.setSurvivorAfterGcUsed(survivorsSizeLong);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps only the committed count in parentheses, "115" for "Eden regions: 115->0(115)", for
     * the after-GC region size line to scale.
     */
    private boolean parseEdenMemory(String logInfo) {
        if (logInfo.startsWith(EDEN_REGIONS)) {

            // Eden regions: 115->0(115)
            int edenCommitRegionsStart = logInfo.indexOf("(") + 1;
            int edenCommitRegionsEnd = logInfo.indexOf(")", edenCommitRegionsStart);
            commitEdenRegions = logInfo.substring(edenCommitRegionsStart, edenCommitRegionsEnd);
            return true;
        }
        return false;
    }

    /**
     * Keeps the last token, for example "33->33", as the before and after counts of old regions.
     */
    private boolean parseOldMemory(String logInfo) {
        if (logInfo.startsWith(OLD_REGIONS)) {

            // Old regions: 33->33
            String[] oldArr = logInfo.split(" ");
            oldRegionsChange = oldArr[oldArr.length - 1];
            return true;
        }
        return false;
    }

    /**
     * 解析元空间内存
     *
     * @param logEventCollector 日志事件收集器
     * @param logInfo           日志信息
     * @param gcLogMemoryInfo   当前内存信息
     */
    private void parseMetaspaceMemory(GcLogEventCollector logEventCollector, String logInfo, GcLogMemoryInfo gcLogMemoryInfo) {
        // Example: " Metaspace       used 3000K, committed 3200K, reserved 1056768K". Each value
        // has its trailing comma removed, and the scan stops at "committed".
        if (logInfo.startsWith(" Metaspace")) {
            String metaspaceUsed = null;
            String metaspaceCommitted = null;

            logArr = logInfo.split(" ");
            for (int i = 0; i < logArr.length; i++) {
                if (Objects.equals(logArr[i], "used")) {
                    metaspaceUsed = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                } else if (Objects.equals(logArr[i], "committed")) {
                    metaspaceCommitted = logArr[i + 1].substring(0, logArr[i + 1].length() - 1);
                    break;
                }
            }

            if (metaspaceUsed == null) {
                return;
            }

            long metaspaceUsedLong = gcLogMemoryInfo.parseMemory2B(metaspaceUsed);
            long metaspaceCommittedLong = gcLogMemoryInfo.parseMemory2B(metaspaceCommitted);

            if (Objects.equals(currentGcStep, HEAP_BEFORE_GC)) {
                gcLogMemoryInfo.setMetaspaceBeforeGcUsed(metaspaceUsedLong);
            }

            // The after-phase Metaspace line closes the record: it gets the current uptime and
            // goes to the collector.
            if (Objects.equals(currentGcStep, HEAP_AFTER_GC)) {
                gcLogMemoryInfo.setMetaspaceAfterGcUsed(metaspaceUsedLong);
                gcLogMemoryInfo.setMetaspaceCommit(metaspaceCommittedLong);
                gcLogMemoryInfo.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
                logEventCollector.saveMemoryInfo(gcLogMemoryInfo);
            }
        }
    }

    /**
     * Each index points to the token after the keyword, and the last match wins. Callers reset
     * both to -1 after use so a line without the keywords is detected.
     */
    private void parseHeapInfo(String logInfo) {
        logArr = logInfo.split(" ");
        for (int i = 0; i < logArr.length; i++) {
            totalIndex = Objects.equals(logArr[i], "total") ? i + 1 : totalIndex;
            usedIndex = Objects.equals(logArr[i], "used") ? i + 1 : usedIndex;
        }
    }
}
