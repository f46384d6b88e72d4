/*
 * Turns the indented per-phase timing lines of a JDK8-style G1 pause into a GcDetail held on the
 * shared collector. A "[Parallel Time:" line opens a new detail tagged "E" and makes it the
 * collector's current detail. Later worker-phase lines fill its ParallelDetail entries, and
 * single-value lines set its scalar timings. The "[Free CSet" line closes the detail by appending
 * it to the collector's list and clearing the current one, so lines must arrive in log order
 * within one pause event.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.entity.GcDetail;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.ParallelDetail;
import com.huawei.r2d2.be.gc.entity.base.PauseEvent;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

/**
 * gc日志中的详细信息的解析实现类：JDK8
 *
 */
public class GcRefinementParserEightImpl implements GcLogEventParser {

    /**
     * Routes one raw line: a Parallel Time header starts a detail, worker-phase lines fill it, and
     * any other line is tried as a single-value timing.
     */
    @Override
    public void parseGcLogLine(String content, GcLogEventCollector collector) {
        // Only lines indented by at least three spaces are considered; lines beginning "   [Eden"
        // are excluded even though they have the same indentation.
        if (!content.startsWith("   ") || content.startsWith("   [Eden")) {
            return;
        }

        // Without an open pause event there is nothing to attach a detail to, so the line is
        // dropped.
        PauseEvent currentEvent = collector.getCurrentGcEvent();
        if (Objects.isNull(currentEvent)) {
            return;
        }

        String newContent = content.trim();

        if (newContent.startsWith("[Parallel Time:")) {
            parseParallelTime(collector, currentEvent, newContent);
            return;
        }

        // This is null before any Parallel Time header or after Free CSet has closed the detail;
        // parseParallelDetail returns true in that case, so parseSerial never receives null.
        GcDetail currentDetail = collector.getCurrentGcDetail();

        if (parseParallelDetail(newContent, currentDetail)) {
            return;
        }

        parseSerial(newContent, currentDetail, collector);
    }

    /**
     * Serial lines have the form "[Name: value ms]", so the value is the second-to-last
     * space-separated token; for example, "[Code Root Fixup: 0.1 ms]" splits into five tokens and
     * index 3 gives 0.1. A line matching none of the prefixes is ignored.
     */
    private void parseSerial(String content, GcDetail currentDetail, GcLogEventCollector collector) {
        String[] splitArr = content.split(" ");
        if (content.startsWith("[Code Root Fixup")) {
            currentDetail.setCodeRootFixup(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Code Root Purge")) {
            currentDetail.setCodeRootPurge(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Clear CT")) {
            currentDetail.setClearCT(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Evacuation Failure")) {
            currentDetail.setEvacuationFailure(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Choose CSet")) {
            currentDetail.setChooseCSet(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Ref Proc")) {
            currentDetail.setRefProc(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Ref Enq")) {
            currentDetail.setRefEnq(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Redirty Cards")) {
            currentDetail.setRedirtyCards(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Humongous Register")) {
            currentDetail.setHumongousRegister(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        if (content.startsWith("[Humongous Reclaim")) {
            currentDetail.setHumongousReclaim(Double.parseDouble(splitArr[splitArr.length - 2]));
            return;
        }
        // Free CSet ends the block: the finished detail is stored and the current detail is reset,
        // so later lines are ignored until the next Parallel Time header.
        if (content.startsWith("[Free CSet")) {
            currentDetail.setFreeCSet(Double.parseDouble(splitArr[splitArr.length - 2]));
            collector.getGcDetailList().add(currentDetail);

            collector.setCurrentGcDetail(null);
        }
    }

    /**
     * Returns true when the line is consumed, and also when there is no current detail, which
     * keeps the caller from trying the serial prefixes.
     */
    private boolean parseParallelDetail(String content, GcDetail currentDetail) {
        if (Objects.isNull(currentDetail)) {
            return true;
        }
        if (content.startsWith("[Ext Root Scanning")) {
            parseExtRootScanning(currentDetail, content);
            return true;
        }
        if (content.startsWith("[Update RS")) {
            parseUpdateRS(currentDetail, content);
            return true;
        }
        if (content.startsWith("[Scan RS")) {
            parseScanRS(currentDetail, content);
            return true;
        }
        if (content.startsWith("[Code Root Scanning")) {
            parseCodeRootScanning(currentDetail, content);
            return true;
        }
        if (content.startsWith("[Object Copy")) {
            parseObjectCopy(currentDetail, content);
            return true;
        }
        if (content.startsWith("[Termination (ms):")) {
            parseTermination(currentDetail, content);
            return true;
        }
        if (content.startsWith("[GC Worker Other")) {
            parseGCWorkerOther(currentDetail, content);
            return true;
        }
        return false;
    }

    /**
     * The detail is registered before any number is parsed, so a parse failure still leaves an
     * empty detail current. For "[Parallel Time: 5.2 ms, GC Workers: 8]" the tokens at index 2 and
     * 6 are "5.2" and "8]", and the trailing bracket is cut to give 8 workers.
     */
    private void parseParallelTime(GcLogEventCollector collector, PauseEvent currentEvent, String content) {
        GcDetail currentDetail = new GcDetail();
        currentDetail.setTag("E");
        collector.setCurrentGcDetail(currentDetail);

        currentDetail.setPhase(currentEvent.getGcPhase().getStepKeyword());
        String[] splitArr = content.split(" ");
        currentDetail.getParallelInfo().setParallelTime(Double.parseDouble(splitArr[2]));
        currentDetail.getParallelInfo().setGcWorkers(Integer.parseInt(splitArr[6].substring(0, splitArr[6].length() - 1)));
    }

    /**
     * Each worker-phase helper builds a new ParallelDetail, attaches it to the parallel info, and
     * then lets it parse the whole trimmed line.
     */
    private void parseExtRootScanning(GcDetail currentDetail, String content) {
        ParallelDetail extRootScanning = new ParallelDetail();
        currentDetail.getParallelInfo().setExtRootScanning(extRootScanning);
        extRootScanning.parseParallelDetail(content);
    }

    private void parseGCWorkerOther(GcDetail currentDetail, String content) {
        ParallelDetail other = new ParallelDetail();
        currentDetail.getParallelInfo().setGcWorkerOther(other);
        other.parseParallelDetail(content);
    }

    private void parseTermination(GcDetail currentDetail, String content) {
        ParallelDetail termination = new ParallelDetail();
        currentDetail.getParallelInfo().setTermination(termination);
        termination.parseParallelDetail(content);
    }

    private void parseObjectCopy(GcDetail currentDetail, String content) {
        ParallelDetail objectCopy = new ParallelDetail();
        currentDetail.getParallelInfo().setObjectCopy(objectCopy);
        objectCopy.parseParallelDetail(content);
    }


    private void parseCodeRootScanning(GcDetail currentDetail, String content) {
        ParallelDetail codeRootScanning = new ParallelDetail();
        currentDetail.getParallelInfo().setCodeRootScanning(codeRootScanning);
        codeRootScanning.parseParallelDetail(content);
    }


    private void parseScanRS(GcDetail currentDetail, String content) {
        ParallelDetail scanRS = new ParallelDetail();
        currentDetail.getParallelInfo().setScanRS(scanRS);
        scanRS.parseParallelDetail(content);
    }


    /**
     * A repeated Update RS line overwrites the earlier entry, as with the other worker-phase
     * helpers.
     */
    private void parseUpdateRS(GcDetail currentDetail, String content) {
        ParallelDetail updateRS = new ParallelDetail();
        currentDetail.getParallelInfo().setUpdateRS(updateRS);
        updateRS.parseParallelDetail(content);
    }
}
