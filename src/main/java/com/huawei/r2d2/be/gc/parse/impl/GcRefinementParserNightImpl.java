/*
 * Builds a GcDetail from the gc,phases lines of a unified-format G1 log, keeping its state in the
 * shared collector. Lines are used only while the collector's current tag is "gc,phases" and its
 * level is debug or info. A "Pre Evacuate Collection Set" line opens a new detail tagged "N".
 * After that, worker-phase lines fill ParallelDetail entries, lines ending in a millisecond value
 * set scalar timings, and the "Other" line appends the detail to the collector's list.
 */
package com.huawei.r2d2.be.gc.parse.impl;

import com.huawei.r2d2.be.gc.entity.GcDetail;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.entity.base.ParallelDetail;
import com.huawei.r2d2.be.gc.parse.GcLogEventParser;

import java.util.Objects;

/**
 * gc日志中的详细信息的解析实现类：统一日志格式（gc,phases）
 *
 */
public class GcRefinementParserNightImpl implements GcLogEventParser {
    /**
     * Strips everything up to the ")" that closes the GC id, then routes the remainder by its
     * leading phase name.
     */
    @Override
    public void parseGcLogLine(String content, GcLogEventCollector collector) {
        if (!Objects.equals(collector.getNightTag(), "gc,phases")
                || !(Objects.equals(collector.getNightLevel(), "debug") || Objects.equals(collector.getNightLevel(), "info"))) {
            return;
        }

        // The flag is set for every line that passes the tag and level check, even one without a
        // GC id.
        collector.setReadLineNightPlus(true);


        int gcIndex = content.indexOf("GC(");
        if (gcIndex == -1) {
            return;
        }

        // If no ")" follows "GC(", indexOf gives -1, so the substring starts at 0 and the whole
        // line is kept.
        String newContent = content.substring(content.indexOf(")", gcIndex) + 1).trim();

        // A new detail replaces the current one without storing it, so a block that never reached
        // an Other line is discarded.
        if (newContent.startsWith("Pre Evacuate Collection Set")) {
            GcDetail currentDetail = new GcDetail();
            currentDetail.setTag("N");
            collector.setCurrentGcDetail(currentDetail);
            return;
        }

        GcDetail currentDetail = collector.getCurrentGcDetail();
        if (Objects.isNull(currentDetail)) {
            return;
        }

        if (parseParallel(newContent, currentDetail)) {
            return;
        }
        parseSerial(newContent, currentDetail, collector);
    }

    /**
     * Returns true once a worker-phase line is consumed; each match replaces that phase's
     * ParallelDetail with one parsed from the line.
     */
    private boolean parseParallel(String content, GcDetail currentDetail) {
        if (Objects.isNull(currentDetail)) {
            return true;
        }
        if (content.startsWith("Ext Root Scanning")) {
            parseExtRootScanning(currentDetail, content);
            return true;
        }
        if (content.startsWith("Update RS")) {
            parseUpdateRS(currentDetail, content);
            return true;
        }
        if (content.startsWith("Scan RS")) {
            parseScanRS(currentDetail, content);
            return true;
        }
        if (content.startsWith("Code Root Scanning")) {
            parseCodeRootScanning(currentDetail, content);
            return true;
        }
        if (content.startsWith("Object Copy")) {
            parseObjectCopy(currentDetail, content);
            return true;
        }
        if (content.startsWith("Termination (ms)")) {
            parseTermination(currentDetail, content);
            return true;
        }
        if (content.startsWith("GC Worker Other")) {
            parseGCWorkerOther(currentDetail, content);
            return true;
        }
        return false;
    }

    /**
     * The value is the last token with its "ms" suffix cut off; for example, "Choose Collection
     * Set: 0.1ms" gives 0.1. Lines whose last token lacks the suffix are ignored before any prefix
     * is tested.
     */
    private void parseSerial(String content, GcDetail currentDetail, GcLogEventCollector collector) {
        String[] splitArr = content.split(" ");
        String lastText = splitArr[splitArr.length - 1];
        if (!lastText.endsWith("ms")) {
            return;
        }
        double time = Double.parseDouble(lastText.substring(0, lastText.length() - 2));

        if (content.startsWith("Choose Collection Set")) {
            currentDetail.setChooseCSet(time);
            return;
        }
        if (content.startsWith("Humongous Register")) {
            currentDetail.setHumongousRegister(time);
            return;
        }
        if (content.startsWith("Evacuate Collection Set")) {
            currentDetail.setEvacuateCSet(time);
            return;
        }
        if (parseRefinementPost(content, currentDetail, time)) {
            return;
        }
        // Other is taken as the end of the block. The detail is added to the list but stays
        // current, so further serial lines in the same pause still write into the stored object.
        if (content.startsWith("Other")) {
            currentDetail.setOther(time);
            collector.getGcDetailList().add(currentDetail);
        }
    }

    /**
     * Handles the remaining named phases and returns true on a match, so parseSerial skips its
     * Other check.
     */
    private boolean parseRefinementPost(String content, GcDetail currentDetail, double time) {
        if (content.startsWith("Evacuation Failure")) {
            currentDetail.setEvacuationFailure(time);
            return true;
        }
        if (content.startsWith("Code Roots Fixup")) {
            currentDetail.setCodeRootFixup(time);
            return true;
        }
        if (content.startsWith("Clear Card Table")) {
            currentDetail.setClearCT(time);
            return true;
        }
        if (content.startsWith("Reference Processing")) {
            currentDetail.setReferenceProc(time);
            return true;
        }
        if (content.startsWith("Weak Processing")) {
            currentDetail.setWeakProc(time);
            return true;
        }
        if (content.startsWith("Code Roots Purge")) {
            currentDetail.setCodeRootPurge(time);
            return true;
        }
        if (content.startsWith("Redirty Cards")) {
            currentDetail.setRedirtyCards(time);
            return true;
        }
        if (content.startsWith("Free Collection Set")) {
            currentDetail.setFreeCSet(time);
            return true;
        }
        if (content.startsWith("Humongous Reclaim")) {
            currentDetail.setHumongousReclaim(time);
            return true;
        }
        return false;
    }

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
