/*
 * Turns generational ZGC "gc,phases" info log lines into per-collection phase timings, pause
 * events and heap usage figures, all held on a shared GcLogEventCollector. parseGcLogLine strips
 * the "GC(n)" prefix, reads the duration at the end of the line, and routes the rest by its "y:",
 * "Y:" or "O:" prefix. A "Pause Mark Start" line opens a ZgcDetail as the collector's current
 * detail, and later phase lines fill it in. A lowercase "y: Concurrent Relocate" line or an "O:
 * Concurrent Relocate" line moves the detail to the detail list and clears it. Each pause phase
 * also appends a timed event and adds to the current GC event's pause total, so a current GC event
 * must exist before these lines arrive.
 */
package com.huawei.r2d2.be.gc.parse.impl.generationalzgc;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.dto.GcLogMemoryInfo;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkEndEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseRelocateStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ZgcDetail;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GcRefinementParserImpl 精细化parser
 *
 */
public class GcRefinementParserImpl implements GcLogEventParser {
    /**
     * 分代ZGC 年轻代、老年代内存变化，日志中的单位为M
     */
    private static final Pattern MEMORY_PATTERN =
            Pattern.compile("(\\d{1,10})M\\(\\d+%\\)->(\\d{1,10})M");

    /**
     * 解析zgc日志，主要是阶段时间和详细的阶段分析时间
     * 内存占用比例的日志，在以下地方：
     * [Y: Young Generation:     400M(50%)->    400M(50%)
     * [O: Old Generation:     238M(59%)->    238M(59%)
     * [Y: Capacity:   401M  (0%)->   401M  (0%)
     * [O: Capacity:  1536M  (0%)->  1576M100%)
     *
     * @param line 日志行
     * @param collector 用例日志收集器
     */
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Only lines the collector has classified with tag "gc,phases" at level "info" are
        // handled; any other line leaves the collector untouched.
        if (!Objects.equals(collector.getNightTag(), "gc,phases") || !Objects.equals(collector.getNightLevel(),
                "info")) {
            return;
        }
        // Set as soon as the tag check passes, before the line is known to contain a GC marker or
        // a duration.
        collector.setReadLineNightPlus(true);
        int gcMarkIndex = line.indexOf("GC(");
        // 判断是否为gc的日志
        if (gcMarkIndex == -1) {
            return;
        }
        // 取出) 后面的所有子串
        String trimLine = line.substring(line.indexOf(")", gcMarkIndex) + 1).trim();

        // Splitting on single spaces keeps empty tokens between padded fields, but the last token
        // is still the duration because the line was trimmed first.
        String[] splitArr = trimLine.split(" ");
        // 耗时数
        String lastStr = splitArr[splitArr.length - 1];
        // 不是以ms或s结尾的认为是空格
        if (!lastStr.endsWith("ms") && !lastStr.endsWith("s")) {
            return;
        }

        // Two characters are cut off, so "0.015ms" becomes 0.015 milliseconds; a remainder that is
        // not a number throws NumberFormatException out of this method.
        double usedTime = Double.parseDouble(lastStr.substring(0, lastStr.length() - 2));
        // Both young prefixes open a new detail; a detail that is still current is replaced
        // without being added to the list.
        if (trimLine.startsWith("y: Pause Mark Start") || trimLine.startsWith("Y: Pause Mark Start")) {
            // 初始化数据
            ZgcDetail zgcDetail = new ZgcDetail();
            zgcDetail.setTag("N");

            PauseMarkStartEvent event = new PauseMarkStartEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_MARK_START_YOUNG);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            // Events store seconds, so 0.015 ms becomes 0.000015, while the detail below keeps the
            // raw milliseconds.
            event.setUsedTime(usedTime / 1000);
            collector.getGcEventList().add(event);
            zgcDetail.setPauseMarkStart(usedTime);
            // Needs the collector's current GC event to be set; that event's phase keyword labels
            // the detail.
            zgcDetail.setPhase(collector.getCurrentGcEvent().getGcPhase().getStepKeyword());
            collector.setCurrentZgcDetail(zgcDetail);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            // The duration is in milliseconds but the event and pause total are in seconds, e.g. 0.002 +
            // 0.5 / 1000 = 0.0025. The current GC event must already be set.
            double sumPauseTime = prePauseTime + usedTime / 1000;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return;
        }
        // Phase lines without a current detail are ignored, except the "Young/Old Generation"
        // memory lines that follow the Concurrent Relocate line which finished the detail.
        ZgcDetail zgcDetail = collector.getCurrentZgcDetail();
        if (Objects.isNull(zgcDetail)) {
            // Without a current detail only memory lines are considered; the old-generation parser
            // runs only when the young one recorded nothing.
            if (!parseYoungMemory(trimLine, null, collector)) {
                parseOldMemory(trimLine, null, collector);
            }
            return;
        }
        // Young phases are tried first, then old phases, then memory lines; each helper returns
        // true once it has consumed the line.
        if (parseYoungDetail(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }

        // 解析老年代
        if (parseOldDetail(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }

        // 年轻代内存占用
        if (parseYoungMemory(trimLine, zgcDetail, collector)) {
            return;
        }
        // 老年代内存占用
        parseOldMemory(trimLine, zgcDetail, collector);
    }

    private boolean parseYoungDetail(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        // Concurrent Mark Free must be tested before Concurrent Mark, because the shorter prefix
        // also matches it.
        if (trimLine.startsWith("y: Concurrent Mark Free") || trimLine.startsWith("Y: Concurrent Mark Free")) {
            zgcDetail.setConcurrentMarkFree(usedTime);
            return true;
        }
        // y: Concurrent Mark
        if (trimLine.startsWith("y: Concurrent Mark") || trimLine.startsWith("Y: Concurrent Mark")) {
            zgcDetail.setConcurrentMark(usedTime);
            return true;
        }
        if (parsePauseMarkEnd(trimLine, usedTime, zgcDetail, collector)) {
            return true;
        }
        if (trimLine.startsWith("y: Concurrent Reset Relocation Set") || trimLine.startsWith(
                "Y: Concurrent Reset Relocation Set")) {
            zgcDetail.setConcurrentResetRelocationSet(usedTime);
            return true;
        }
        if (trimLine.startsWith("y: Concurrent Select Relocation Set") || trimLine.startsWith(
                "Y: Concurrent Select Relocation Set")) {
            zgcDetail.setConcurrentSelectRelocationSet(usedTime);
            return true;
        }
        if (parsePauseRelocateStart(trimLine, usedTime, zgcDetail, collector)) {
            return true;
        }
        // An uppercase Y relocate line records the time but keeps the detail current, so the O:
        // phase lines that follow can fill its old-generation part and close it.
        if (trimLine.startsWith("Y: Concurrent Relocate")) {
            zgcDetail.setConcurrentRelocate(usedTime);
            return true;
        }
        // A lowercase y relocate line closes the detail: it is stored in the list and the current
        // slot is cleared, so phase lines are ignored until the next Pause Mark Start.
        if (trimLine.startsWith("y: Concurrent Relocate")) {
            zgcDetail.setConcurrentRelocate(usedTime);
            collector.getZgcDetailList().add(zgcDetail);
            collector.setCurrentZgcDetail(null);
            return true;
        }
        return false;
    }

    /**
     * Records the Relocate Start pause in milliseconds on the detail, appends an event in seconds,
     * and adds the same seconds to the current GC event's pause total; a total of 0.002 plus 0.3
     * ms gives 0.0023.
     */
    private static boolean parsePauseRelocateStart(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        if (trimLine.startsWith("y: Pause Relocate Start") || trimLine.startsWith("Y: Pause Relocate Start")) {
            zgcDetail.setPauseRelocateStart(usedTime);
            PauseRelocateStartEvent event = new PauseRelocateStartEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_RELOCATE_START_YOUNG);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime / 1000);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime / 1000;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    /**
     * Follows the same steps as parsePauseRelocateStart, but tags the event as the young Mark End
     * pause.
     */
    private static boolean parsePauseMarkEnd(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        if (trimLine.startsWith("y: Pause Mark End") || trimLine.startsWith("Y: Pause Mark End")) {
            zgcDetail.setPauseMarkEnd(usedTime);
            PauseMarkEndEvent event = new PauseMarkEndEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_MARK_END_YOUNG);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime / 1000);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime / 1000;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    private boolean parseOldDetail(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        // Mark Free is checked before Mark for the same prefix reason; every old-generation timing
        // goes to the detail's old-generation info object.
        if (trimLine.startsWith("O: Concurrent Mark Free")) {
            zgcDetail.getGcOldInfo().setConcurrentMarkFree(usedTime);
            return true;
        }
        if (trimLine.startsWith("O: Concurrent Mark")) {
            zgcDetail.getGcOldInfo().setConcurrentMark(usedTime);
            return true;
        }
        if (parseOldPauseMarkEnd(trimLine, usedTime, zgcDetail, collector)) {
            return true;
        }
        if (trimLine.startsWith("O: Concurrent Process Non-Strong")) {
            zgcDetail.getGcOldInfo().setConcurrentProcessNonStrong(usedTime);
            return true;
        }
        if (trimLine.startsWith("O: Concurrent Reset Relocation Set")) {
            zgcDetail.getGcOldInfo().setConcurrentResetRelocationSet(usedTime);
            return true;
        }
        if (trimLine.startsWith("O: Concurrent Select Relocation Set")) {
            zgcDetail.getGcOldInfo().setConcurrentSelectRelocationSet(usedTime);
            return true;
        }
        if (trimLine.startsWith("O: Concurrent Remap Roots")) {
            zgcDetail.getGcOldInfo().setConcurrentRemapRoots(usedTime);
            return true;
        }
        if (parseOldPauseRelocateStart(trimLine, usedTime, zgcDetail, collector)) {
            return true;
        }
        // Closes the detail the same way as the lowercase young relocate line does.
        if (trimLine.startsWith("O: Concurrent Relocate")) {
            zgcDetail.getGcOldInfo().setConcurrentRelocate(usedTime);
            collector.getZgcDetailList().add(zgcDetail);
            collector.setCurrentZgcDetail(null);
            return true;
        }
        return false;
    }

    /**
     * Old-generation counterpart of parsePauseRelocateStart: it writes to the old info and tags
     * the event PAUSE_RELOCATE_START_OLD, while still adding to the same pause total.
     */
    private static boolean parseOldPauseRelocateStart(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        if (trimLine.startsWith("O: Pause Relocate Start")) {
            zgcDetail.getGcOldInfo().setPauseRelocateStart(usedTime);
            PauseRelocateStartEvent event = new PauseRelocateStartEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_RELOCATE_START_OLD);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime / 1000);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime / 1000;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    /**
     * Old-generation counterpart of parsePauseMarkEnd, tagging the event PAUSE_MARK_END_OLD.
     */
    private static boolean parseOldPauseMarkEnd(String trimLine, double usedTime, ZgcDetail zgcDetail,
            GcLogEventCollector collector) {
        if (trimLine.startsWith("O: Pause Mark End")) {
            zgcDetail.getGcOldInfo().setPauseMarkEnd(usedTime);
            PauseMarkEndEvent event = new PauseMarkEndEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_MARK_END_OLD);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime / 1000);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime / 1000;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    /**
     * Stores young usage in bytes on the collector's current memory info. Returns false when the
     * line is not a young-generation line with "->" or when no memory info is current, which lets
     * the caller try the old-generation parser.
     */
    private boolean parseYoungMemory(String trimLine, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        // 解析年轻代内存
        if ((trimLine.startsWith("Y: Young Generation") || trimLine.startsWith("y: Young Generation")) && trimLine.contains(
                "->")) {
            Matcher memoryMatcher = MEMORY_PATTERN.matcher(trimLine);
            String beforeMemory = "0";
            String afterMemory = "0";
            // Without a match both values stay "0", so zero bytes are recorded.
            if (memoryMatcher.find()) {
                beforeMemory = memoryMatcher.group(1);
                afterMemory = memoryMatcher.group(2);
            }
            String[] logInfoArr = trimLine.split(" ");
            // 耗时数
            String pauseTime = logInfoArr[logInfoArr.length - 1];
            if (!Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo currentMemoryInfo = collector.getCurrentMemoryInfo();
                // Megabytes are multiplied by 1024*1024, so 400 becomes 419430400 bytes; at most
                // ten digits keeps the product far below Long.MAX_VALUE.
                currentMemoryInfo.setYoungBeforeGcUsed(Long.parseLong(beforeMemory) * 1024L * 1024L);
                currentMemoryInfo.setYoungAfterGcUsed(Long.parseLong(afterMemory) * 1024L * 1024L);
                return true;
            }
        }
        return false;
    }

    /**
     * Works like parseYoungMemory for "O: Old Generation" lines, except that "->" is not required
     * before matching.
     */
    private boolean parseOldMemory(String trimLine, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("O: Old Generation")) {
            Matcher memoryMatcher = MEMORY_PATTERN.matcher(trimLine);
            String beforeMemory = "0";
            String afterMemory = "0";
            if (memoryMatcher.find()) {
                beforeMemory = memoryMatcher.group(1);
                afterMemory = memoryMatcher.group(2);
            }
            String[] logInfoArr = trimLine.split(" ");
            // 耗时数
            String pauseTime = logInfoArr[logInfoArr.length - 1];
            if (!Objects.isNull(collector.getCurrentMemoryInfo())) {
                GcLogMemoryInfo currentMemoryInfo = collector.getCurrentMemoryInfo();
                // A value of 238 megabytes becomes 249561088 bytes.
                currentMemoryInfo.setOldBeforeGcUsed(Long.parseLong(beforeMemory) * 1024L * 1024L);
                currentMemoryInfo.setOldAfterGcUsed(Long.parseLong(afterMemory) * 1024L * 1024L);
                return true;
            }
        }
        return false;
    }

}
