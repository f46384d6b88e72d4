/*
 * Builds per-class allocation summaries from JFR object events. ObjectCount events keep the
 * largest instance count seen and the total size from that same event. Both TLAB allocation events
 * add their size to the class total and to a one-second segment chosen by event start time. The
 * classes map is the only shared state: the handlers registered in the constructor fill it,
 * collection() exposes it, saveToFile writes it, and readDataFromFile replaces it once stored data
 * is marked finished.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.ObjectAllocationSummary;
import com.huawei.r2d2.be.jfr.dto.ObjectAllocationTlab;
import com.huawei.r2d2.be.jfr.dto.ObjectCount;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 对象聚合.
 */
public class AggregateObjectAllocation extends Aggregate<ObjectAllocationSummary> {

    /**
     * Keyed by class name; each value holds the class totals and its map of one-second segments.
     */
    private Map<String, ObjectAllocationSummary> classes = new HashMap<>();

    public AggregateObjectAllocation(String recordingId) {
        super(recordingId);
        // Each registration pairs a JFR event name with a converter and a handler; both TLAB event
        // kinds share one handler, so inside and outside allocations add to the same totals.
        addAggregate("jdk.ObjectCount", ObjectCount::new, this::handleObjectCount);
        addAggregate("jdk.ObjectAllocationInNewTLAB", ObjectAllocationTlab::new, this::handleObjectInsideAndOutSideTLab);
        addAggregate("jdk.ObjectAllocationOutsideTLAB", ObjectAllocationTlab::new, this::handleObjectInsideAndOutSideTLab);
    }

    /**
     * Creates the summary on first sight of a class, so both handlers can update it without a
     * presence check; later calls for the same name return the same instance.
     */
    private ObjectAllocationSummary getAndInitSummary(String className) {
        ObjectAllocationSummary summary = classes.get(className);
        if (summary == null) {
            summary = new ObjectAllocationSummary();
            summary.setClassName(className);
            classes.put(className, summary);
        }
        return summary;
    }

    private ObjectAllocationSummary initAndGetSegment(ObjectAllocationSummary summary, long time, String className) {
        // Integer division drops the milliseconds. For example, time 12345 gives key 12 and a
        // segment start of 12000, so every event from 12000 to 12999 lands in one segment.
        long timeInSecond = time / 1000L;
        if (summary.getSegmentsMap().get(timeInSecond) == null) {
            ObjectAllocationSummary objectAllocationSummary = new ObjectAllocationSummary();
            objectAllocationSummary.setClassName(className);
            // Each segment covers exactly one second starting at its whole-second boundary.
            objectAllocationSummary.setDurationSec(1L);
            objectAllocationSummary.setStartTimeMilliSec(timeInSecond * 1000L);
            summary.getSegmentsMap().put(timeInSecond, objectAllocationSummary);
        }
        return summary.getSegmentsMap().get(timeInSecond);
    }

    private void handleObjectCount(ObjectCount objectCount) {
        String className = objectCount.getClassName();
        ObjectAllocationSummary summary = getAndInitSummary(className);
        // The null check covers the first ObjectCount for a class. Only a strictly larger count
        // replaces the pair, so on ties the earlier event's size stays, and maxSize is the size
        // from the max-count event rather than the largest size seen.
        if (summary.getMaxInstanceCount() == null || summary.getMaxInstanceCount() < objectCount.getCount()) {
            summary.setMaxInstanceCount(objectCount.getCount());
            summary.setMaxSize(objectCount.getTotalSize());
        }
    }

    private void handleObjectInsideAndOutSideTLab(ObjectAllocationTlab objectAllocationTLab) {
        String className = objectAllocationTLab.getClassName();
        ObjectAllocationSummary summary = getAndInitSummary(className);
        // The same size goes both to the class total here and to the matching one-second segment
        // below.
        summary.increaseEstimatedSize(objectAllocationTLab.getSize());
        ObjectAllocationSummary segment = initAndGetSegment(summary, objectAllocationTLab.getStartTime(), className);
        segment.increaseEstimatedSize(objectAllocationTLab.getSize());
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.OBJECT;
    }

    @Override
    public RecordType recordType() {
        return RecordType.OBJECT;
    }

    @Override
    Collection<ObjectAllocationSummary> collection() {
        return classes.values();
    }

    @Override
    boolean readDataFromFile() {
        // Stored data is used only after the storing step has marked this record type finished.
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String path = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name();
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(path, false, false, false);
        HashMap<String, ObjectAllocationSummary> basicObject = objectPersistentUtil.readBasicObject();
        // Missing or empty data also counts as a failure and leaves the current map in place.
        if (basicObject == null || basicObject.size() == 0) {
            return false;
        }
        // Replaces the in-memory map as a whole rather than merging into it.
        this.classes = basicObject;

        return true;
    }

    @Override
    public void saveToFile() {
        objectPersistent();
    }

    private void objectPersistent() {
        // The path is built from recordingDataDir and JFR_DIR, while readDataFromFile uses
        // getJFRDirectory; reading back assumes both point to the same folder.
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(
                RecordUtils.recordingDataDir + RecordConstants.JFR_DIR + File.separator + recordingId + File.separator + recordType().name(),
                true, false, true);
        // The finally block closes the writer and sets file permissions even when writing throws.
        try {
            objectPersistentUtil.writeBasicObject(classes);
        } finally {
            objectPersistentUtil.closeWrite();
            objectPersistentUtil.changeFilePermission();
        }
    }

}
