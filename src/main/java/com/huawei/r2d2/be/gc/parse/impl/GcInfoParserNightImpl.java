/*
 * Turns unified-logging [info][gc] lines that carry a "GC(n)" marker into pause events: young,
 * mixed and initial-mark pauses, full GCs, remarks and cleanups. parseGcLogLine reads the GC
 * number and the text after it. gcPauseResolve and otherPauseResolve then route that text by its
 * leading words to one resolver per event kind. Each resolver turns the trailing millisecond
 * duration into seconds, stamps the collector's current uptime, makes the event the collector's
 * current GC event and appends it to the event list. Across lines the parser keeps the last GC
 * number and whether that GC reported to-space exhaustion.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.FullGcEvent;
import com.huawei.r2d2.be.gc.entity.GcCleanupEvent;
import com.huawei.r2d2.be.gc.entity.GcDetail;
import com.huawei.r2d2.be.gc.entity.GcRemarkEvent;
import com.huawei.r2d2.be.gc.entity.PauseYoungEvent;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * GC日志[info][gc]停顿事件解析实现
 *
 */
@Slf4j
public class GcInfoParserNightImpl implements GcLogEventParser {

    /**
     * GC序号
     */
    private int gcSeq = -1;

    /**
     * 转移失败标记
     */
    private boolean isToSpaceExhausted = false;

    /**
     * Instance state (gcSeq, isToSpaceExhausted) carries over between calls, so one parser
     * instance must see the lines of a log in order.
     */
    @Override
    public void parseGcLogLine(String logLine, GcLogEventCollector logEventCollector) {
        if (Objects.equals(logEventCollector.getNightLevel(), "info") &&
            Objects.equals(logEventCollector.getNightTag(), "gc")) {
            // This flag depends only on level and tag, so it is set even when the line has no
            // "GC(" marker and is then skipped.
            logEventCollector.setReadLineNightPlus(true);

            // "GC(xx)"为关键标志
            int gcMarkIndex = logLine.indexOf("GC(");
            if (gcMarkIndex == -1) {
                return;
            }

            log.debug("parse night plus [info][gc]");
            // 解析"()"中的数字
            int gcSeqTmp = Integer.parseInt(logLine.substring(gcMarkIndex + 3, logLine.indexOf(")", gcMarkIndex)));
            // The exhaustion flag survives only while lines keep the same GC number. For example,
            // "GC(5) To-space exhausted" sets it, "GC(5) Pause Young ..." then reads true, and the
            // first "GC(6)" line clears it.
            isToSpaceExhausted = gcSeqTmp == gcSeq && isToSpaceExhausted;
            gcSeq = gcSeqTmp;
            // 获取关键字符串
            String logInfo = logLine.substring(logLine.indexOf(" ", gcMarkIndex) + 1);
            // The exhaustion line produces no event; it only marks the pause line of the same GC
            // that follows.
            if (Objects.equals(logInfo, "To-space exhausted")) {
                isToSpaceExhausted = true;
                log.debug("this event is toSpaceExhausted");
                return;
            }
            String[] logInfoArr = logInfo.split(" ");
            // Example: "Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 3.456ms" splits
            // into eight tokens. Token 1 is "Young", the second-to-last token is the heap summary
            // and the last token is the duration.
            if (gcPauseResolve(logEventCollector, logInfo, logInfoArr)) {
                return;
            }
            otherPauseResolve(logEventCollector, logInfo, logInfoArr);
        }
    }

    private boolean gcPauseResolve(GcLogEventCollector logEventCollector, String logInfo, String[] logInfoArr) {
        // "Initial" covers the untagged "Pause Initial Mark (...)" form, which the young resolver
        // handles as an initial-mark phase.
        if (Objects.equals(logInfoArr[1], "Young") || Objects.equals(logInfoArr[1], "Initial")) {
            pauseYoungResolve(logEventCollector, logInfo, logInfoArr);
            return true;
        }
        if (logInfo.startsWith("Pause Full")) {
            pauseFullResolve(logEventCollector, logInfo, logInfoArr);
            return true;
        }
        return false;
    }

    /**
     * Remark and cleanup lines carry only a duration as their last token, so no cause or memory is
     * parsed for them.
     */
    private void otherPauseResolve(GcLogEventCollector logEventCollector, String logInfo, String[] logInfoArr) {
        if (logInfo.startsWith("Pause Remark")) {
            pauseRemarkResolve(logEventCollector, logInfoArr[logInfoArr.length - 1]);
        } else if (logInfo.startsWith("Pause Cleanup")) {
            pauseCleanupResolve(logEventCollector, logInfoArr[logInfoArr.length - 1]);
        }
    }

    /**
     * Records a cleanup pause, for example "Pause Cleanup 1M->1M(256M) 0.120ms" gives 0.00012 s.
     */
    private void pauseCleanupResolve(GcLogEventCollector logEventCollector, String source) {
        GcPhaseEnum gcPhase = GcPhaseEnum.CLEANUP;
        double pauseTime = convertTime2Secs(source);

        // 记事件
        GcCleanupEvent gcCleanupEvent = new GcCleanupEvent();
        gcCleanupEvent.setGcPhase(gcPhase);
        gcCleanupEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
        gcCleanupEvent.setUsedTime(pauseTime);
        log.debug("clean up event info:{}", JsonUtil.toJson(gcCleanupEvent));
        logEventCollector.setCurrentGcEvent(gcCleanupEvent);
        logEventCollector.getGcEventList().add(gcCleanupEvent);
    }

    /**
     * Records a remark pause the same way, using the last token as its duration.
     */
    private void pauseRemarkResolve(GcLogEventCollector logEventCollector, String source) {
        GcPhaseEnum gcPhase = GcPhaseEnum.REMARK;
        double pauseTime = convertTime2Secs(source);

        // 记事件
        GcRemarkEvent gcRemarkEvent = new GcRemarkEvent();
        gcRemarkEvent.setGcPhase(gcPhase);
        gcRemarkEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
        gcRemarkEvent.setUsedTime(pauseTime);
        log.debug("remark event info:{}", JsonUtil.toJson(gcRemarkEvent));
        logEventCollector.setCurrentGcEvent(gcRemarkEvent);
        logEventCollector.getGcEventList().add(gcRemarkEvent);
    }

    private void pauseFullResolve(GcLogEventCollector logEventCollector, String logInfo, String[] logInfoArr) {
        int gcCauseStartIndex = logInfo.indexOf('(') + 1;
        int gcCauseEndIndex = logInfo.indexOf(")", gcCauseStartIndex);
        // A cause that itself ends in "()" would stop at its inner ")". For "Pause Full
        // (System.gc()) 10M->5M(256M) 20.1ms", the first ")" closes "gc(", and the next character
        // is ")", so the end moves one place and the cause is "System.gc()".
        gcCauseEndIndex = Objects.equals(')', logInfo.charAt(gcCauseEndIndex + 1)) ? gcCauseEndIndex + 1 : gcCauseEndIndex;
        String cause = logInfo.substring(gcCauseStartIndex, gcCauseEndIndex);
        // The second-to-last token, such as "10M->5M(256M)", is the heap summary before, after and
        // committed.
        String memoryInfoStr = logInfoArr[logInfoArr.length - 2];
        saveMemory(memoryInfoStr, logEventCollector);

        // 记full gc事件
        FullGcEvent fullGcEvent = new FullGcEvent();
        fullGcEvent.setGcCause(cause);
        fullGcEvent.setGcPhase(GcPhaseEnum.FULL_GC);
        fullGcEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
        fullGcEvent.setUsedTime(convertTime2Secs(logInfoArr[logInfoArr.length - 1]));
        log.debug("full gc event info:{}", JsonUtil.toJson(fullGcEvent));
        logEventCollector.setCurrentGcEvent(fullGcEvent);
        logEventCollector.getGcEventList().add(fullGcEvent);
    }

    private void pauseYoungResolve(GcLogEventCollector logEventCollector, String logInfo, String[] logInfoArr) {
        GcPhaseEnum gcPhase = GcPhaseEnum.INITIAL_MARK;
        // The phase starts as INITIAL_MARK. "(Normal)" and "(Prepare Mixed)" count as young,
        // "(Mixed)" as mixed, and "(Concurrent Start)" and the untagged form stay initial mark.
        if (Objects.equals(logInfoArr[2], "(Normal)") || Objects.equals(logInfoArr[2], "(Prepare")) {
            gcPhase = GcPhaseEnum.YOUNG;
        }
        if (Objects.equals(logInfoArr[2], "(Mixed)")) {
            gcPhase = GcPhaseEnum.MIXED;
        }

        // 有类型标签((Normal)/(Prepare Mixed)/(Mixed)/(Concurrent Start))时第二个"("之后、
        // 否则(JDK 9/10)第一个"("之后的部分为原因描述
        boolean hasTypeTag = gcPhase != GcPhaseEnum.INITIAL_MARK || Objects.equals(logInfoArr[2], "(Concurrent");
        // For "Pause Young (Normal) (G1 Evacuation Pause) ...", the second "(" starts the cause.
        // For "Pause Initial Mark (G1 Humongous Allocation) ...", the first one does.
        int gcCauseStartIndex = hasTypeTag
            ? logInfo.indexOf('(', logInfo.indexOf('(') + 1) + 1 : logInfo.indexOf('(') + 1;
        // 从gcCauseStartIndex开始检索
        int gcCauseEndIndex = logInfo.indexOf(")", gcCauseStartIndex);
        // 如果)后还有)
        gcCauseEndIndex = Objects.equals(')', logInfo.charAt(gcCauseEndIndex + 1)) ? gcCauseEndIndex + 1 : gcCauseEndIndex;
        // The ")" doubling check has the same purpose as in pauseFullResolve; for the normal
        // example the cause is "G1 Evacuation Pause".
        String cause = logInfo.substring(gcCauseStartIndex, gcCauseEndIndex);

        // 记GC事件
        PauseYoungEvent pauseYoungEvent = new PauseYoungEvent();
        pauseYoungEvent.setGcPhase(gcPhase);
        pauseYoungEvent.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
        pauseYoungEvent.setUsedTime(convertTime2Secs(logInfoArr[logInfoArr.length - 1]));
        // This is true only when a "To-space exhausted" line with the same GC number came before
        // this pause line.
        pauseYoungEvent.setEvacuationFailed(isToSpaceExhausted);
        pauseYoungEvent.setGcCause(cause);

        // 此处与倒数第二个字符串为内存信息
        String memoryInfoStr = logInfoArr[logInfoArr.length - 2];
        // The memory is saved before the event is added. saveMemory also clears the collector's
        // current memory record, so the next GC starts without one.
        saveMemory(memoryInfoStr, logEventCollector);
        log.debug("pause young event info:{}", JsonUtil.toJson(pauseYoungEvent));

        // 若存在当前GC明细,设置其阶段并清除
        GcDetail currentGcDetail = logEventCollector.getCurrentGcDetail();
        // A pending GC detail gets the step keyword of the phase chosen above and is then
        // detached, so it is not tagged again by a later pause.
        if (Objects.nonNull(currentGcDetail)) {
            currentGcDetail.setPhase(gcPhase.getStepKeyword());
            logEventCollector.setCurrentGcDetail(null);
        }


        logEventCollector.setCurrentGcEvent(pauseYoungEvent);
        logEventCollector.getGcEventList().add(pauseYoungEvent);
    }

    /**
     * The value must end in a two-character unit such as "ms". For example, "3.456ms" becomes
     * "3.456", which divided by 1000 gives 0.003456 s.
     */
    private double convertTime2Secs(String source) {
        String usedTime = source.substring(0, source.length() - 2);
        return Double.parseDouble(usedTime) / 1000;
    }

    /**
     * When [gc,heap] lines have already filled a detailed record for this GC, the collector still
     * holds it here and the summary is skipped. Otherwise a heap-only record is built from a
     * summary such as "24M->4M(256M)" at the current uptime.
     */
    private void saveMemory(String memoryStr, GcLogEventCollector logEventCollector) {
        // 如果没有从更详细的地方解析到
        GcLogMemoryInfo gcLogMemoryInfo;
        if (Objects.isNull(logEventCollector.getCurrentMemoryInfo())) {
            gcLogMemoryInfo = new GcLogMemoryInfo();
            gcLogMemoryInfo.setHeapOnly(true);
            gcLogMemoryInfo.saveHeap(memoryStr);
            gcLogMemoryInfo.setUptime(logEventCollector.getSysMetrics().getUptimeCurrent());
            logEventCollector.getGcLogMemoryInfos().add(gcLogMemoryInfo);
        }
        // 清空当前内存
        logEventCollector.setCurrentMemoryInfo(null);
    }
}
