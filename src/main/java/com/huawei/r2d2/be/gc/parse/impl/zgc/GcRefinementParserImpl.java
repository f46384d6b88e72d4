/*
 * Parses ZGC phase-timing log lines, tagged "gc,phases" at debug or info level. Each line's
 * trailing millisecond figure becomes seconds, a phase event goes into the collector's event list,
 * and the matching field of the collector's current ZgcDetail is filled. A "Pause Mark Start" line
 * creates a new ZgcDetail and makes it current. Later phase lines update that detail and are
 * dropped until one exists. The three pause phases also add their time to the current GC event's
 * pause total, and a "Concurrent Relocate" line appends the detail to the collector's detail list.
 */
package com.huawei.r2d2.be.gc.parse.impl.zgc;

import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentMarkEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentMarkFreeEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentProcessNonStrongReferencesEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentRelocateEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentResetRelocationSetEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ConcurrentSelectRelocationSetEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkEndEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseMarkStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.PauseRelocateStartEvent;
import com.huawei.r2d2.be.gc.entity.zgc.ZgcDetail;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

/**
 * zgc性能监控统计
 */
public class GcRefinementParserImpl implements GcLogEventParser {
    @Override
    public void parseGcLogLine(String line, GcLogEventCollector collector) {
        // Only an exact "gc,phases" tag at debug or info level passes; any other line returns
        // before the collector is touched.
        if (!Objects.equals(collector.getNightTag(), "gc,phases") || !(Objects.equals(collector.getNightLevel(), "debug") || Objects.equals(collector.getNightLevel(), "info"))) {
            return;
        }
        // The flag is set for every line that passes the tag check, even if the steps below then
        // reject it.
        collector.setReadLineNightPlus(true);
        // Lines without "GC(" carry no cycle marker and are skipped.
        int gcMarkIndex = line.indexOf("GC(");
        if (gcMarkIndex == -1) {
            return;
        }
        // Keeps the text after the first ')' following "GC(", so "GC(3) Pause Mark End 0.020ms"
        // becomes "Pause Mark End 0.020ms".
        String trimLine = line.substring(line.indexOf(")", gcMarkIndex) + 1)
                .trim();
        String[] splitArr = trimLine.split(" ");
        // The duration is taken from the final space-separated token, and it must end in "ms" or
        // the line is skipped.
        String lastStr = splitArr[splitArr.length - 1];
        if (!lastStr.endsWith("ms")) {
            return;
        }
        // Strips "ms" and divides by 1000 to get seconds, e.g. "0.020ms" gives 0.00002. A token
        // that is not a number throws NumberFormatException.
        double usedTime = Double.parseDouble(lastStr.substring(0, lastStr.length() - 2)) / 1000;
        // Starts a new cycle: a fresh detail replaces the current one, and its phase keyword is
        // copied from the collector's current GC event.
        if (trimLine.startsWith("Pause Mark Start")) {
            ZgcDetail zgcDetail = new ZgcDetail();
            zgcDetail.setTag("N");
            PauseMarkStartEvent event = new PauseMarkStartEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_MARK_START);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            zgcDetail.setPauseMarkStart(usedTime);
            zgcDetail.setPhase(collector.getCurrentGcEvent().getGcPhase().getStepKeyword());
            collector.setCurrentZgcDetail(zgcDetail);
            // Pause phases accumulate into the GC event's pause total, e.g. 0.00002 already stored
            // plus 0.00001 gives 0.00003.
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
        } else {
            ZgcDetail zgcDetail = collector.getCurrentZgcDetail();
            // Phase lines seen before any "Pause Mark Start" have no detail to fill and are
            // ignored.
            if (Objects.isNull(zgcDetail)) {
                return;
            }
            parseDetail(trimLine, usedTime, zgcDetail, collector);
        }
    }

    /**
     * Tries each phase in a fixed order and stops at the first prefix match. "Concurrent Mark
     * Free" must be tested before "Concurrent Mark", because the shorter prefix would otherwise
     * claim it.
     */
    private void parseDetail(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (parseConcurrentMarkFree(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parseConcurrentMark(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parsePauseMarkEnd(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parseConcurrentProcessNonStrong(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parseConcurrentResetRelocationSet(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parseConcurrentSelectRelocationSet(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        if (parsePauseRelocateStart(trimLine, usedTime, zgcDetail, collector)) {
            return;
        }
        // The last matcher returns nothing, so a line that matches no phase leaves the detail and
        // lists unchanged.
        parseConcurrentRelocate(trimLine, usedTime, zgcDetail, collector);
    }

    /**
     * Closes a cycle by adding the detail to the detail list. The same object stays current until
     * the next "Pause Mark Start" replaces it.
     */
    private static void parseConcurrentRelocate(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Relocate")) {
            zgcDetail.setConcurrentRelocate(usedTime);
            ConcurrentRelocateEvent event = new ConcurrentRelocateEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_RELOCATE);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            collector.getZgcDetailList().add(zgcDetail);
        }
    }

    /**
     * A pause phase: besides the event, its time is added to the current GC event's pause total.
     */
    private static boolean parsePauseRelocateStart(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Pause Relocate Start")) {
            zgcDetail.setPauseRelocateStart(usedTime);
            PauseRelocateStartEvent event = new PauseRelocateStartEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_RELOCATE_START);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    /**
     * A concurrent phase: it records an event and a detail field but does not change the pause
     * total.
     */
    private static boolean parseConcurrentSelectRelocationSet(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Select Relocation Set")) {
            zgcDetail.setConcurrentSelectRelocationSet(usedTime);
            ConcurrentSelectRelocationSetEvent event = new ConcurrentSelectRelocationSetEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_SELECT_RELOCATION_SET);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            return true;
        }
        return false;
    }

    /**
     * Concurrent phase; the time goes only to the event and the detail.
     */
    private static boolean parseConcurrentResetRelocationSet(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Reset Relocation Set")) {
            zgcDetail.setConcurrentResetRelocationSet(usedTime);
            ConcurrentResetRelocationSetEvent event = new ConcurrentResetRelocationSetEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_RESET_RELOCATION_SET);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            return true;
        }
        return false;
    }

    /**
     * Matches on the prefix alone, so any text after "Non-Strong" is accepted.
     */
    private static boolean parseConcurrentProcessNonStrong(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Process Non-Strong")) {
            zgcDetail.setConcurrentProcessNonStrongReferences(usedTime);
            ConcurrentProcessNonStrongReferencesEvent event = new ConcurrentProcessNonStrongReferencesEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_PROCESS_NONSTRONG_REFERENCES);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            return true;
        }
        return false;
    }

    /**
     * Concurrent phase recorded with its own phase value, separate from "Concurrent Mark".
     */
    private static boolean parseConcurrentMarkFree(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Mark Free")) {
            zgcDetail.setConcurrentMarkFree(usedTime);
            ConcurrentMarkFreeEvent event = new ConcurrentMarkFreeEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_MARK_FREE);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            return true;
        }
        return false;
    }

    /**
     * The second pause of the cycle; like the other pauses, it adds to the GC event's pause total.
     */
    private static boolean parsePauseMarkEnd(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Pause Mark End")) {
            zgcDetail.setPauseMarkEnd(usedTime);
            PauseMarkEndEvent event = new PauseMarkEndEvent();
            event.setGcPhase(GcPhaseEnum.PAUSE_MARK_END);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            double prePauseTime = collector.getCurrentGcEvent().getPauseTime();
            double sumPauseTime = prePauseTime + usedTime;
            collector.getCurrentGcEvent().setPauseTime(sumPauseTime);
            return true;
        }
        return false;
    }

    /**
     * Claims any remaining line that starts with "Concurrent Mark", because "Concurrent Mark Free"
     * has already been tried.
     */
    private static boolean parseConcurrentMark(String trimLine, double usedTime, ZgcDetail zgcDetail, GcLogEventCollector collector) {
        if (trimLine.startsWith("Concurrent Mark")) {
            zgcDetail.setConcurrentMark(usedTime);
            ConcurrentMarkEvent event = new ConcurrentMarkEvent();
            event.setGcPhase(GcPhaseEnum.CONCURRENT_MARK);
            event.setUptime(collector.getSysMetrics().getUptimeCurrent());
            event.setUsedTime(usedTime);
            collector.getGcEventList().add(event);
            return true;
        }
        return false;
    }
}
