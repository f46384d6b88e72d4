/*
 * Collects allocation stack traces per allocated class from both TLAB allocation events, encoding
 * each frame as an integer through one shared FrameWithMark pool. Raw events go straight to the
 * handler, which drops events with no stack trace. On save, each class gets a tree, and index and
 * content entries are written for the class and for each time segment. A finish flag and the frame
 * pool follow. Reading back restores only the frame pool, and send delivers that pool before the
 * base send.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.FrameWithMark;
import com.huawei.r2d2.be.jfr.dto.ObjectStackTrace;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedStackTrace;

/**
 * 对象聚合.
 */
public class AggregateObjectStackTrace extends Aggregate<ObjectStackTrace> {

    /**
     * Keyed by the raw JFR class name; saveToFile later rewrites each entry's className field but
     * not the map keys.
     */
    private Map<String, ObjectStackTrace> classes = new HashMap<>();

    /**
     * One pool for all classes, so a frame string gets a single id across the recording; send,
     * saveToFile and readDataFromFile all work on it.
     */
    private FrameWithMark frameWithMark = new FrameWithMark();

    public AggregateObjectStackTrace(String recordingId) {
        super(recordingId);
        // The identity converter passes the full RecordedEvent, because the handler needs its
        // stack trace and objectClass field.
        addAggregate("jdk.ObjectAllocationInNewTLAB", event -> event, this::handleObjectInsideAndOutsideTLabStackTrace);
        addAggregate("jdk.ObjectAllocationOutsideTLAB", event -> event, this::handleObjectInsideAndOutsideTLabStackTrace);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.OBJECT_STACKTRACE;
    }

    @Override
    public RecordType recordType() {
        return RecordType.OBJECT;
    }

    @Override
    Collection<ObjectStackTrace> collection() {
        // Returns an empty list, so the base class gets no per-class items from this aggregate.
        return Collections.emptyList();
    }

    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String path = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name();
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(path, false, false, false);
        // Besides the finished marker, the index file must pass its own check before the frame
        // pool is read.
        if (!objectPersistentUtil.checkIndexFile()) {
            return false;
        }
        HashMap<Integer, String> framesMapObject = objectPersistentUtil.readFramesMapObject();
        if (framesMapObject == null || framesMapObject.size() == 0) {
            return false;
        }
        // Only the frame pool is restored; classes stays empty after a read.
        frameWithMark.setFramePool(framesMapObject);
        return true;
    }

    @Override
    void send(Consumer<Object> consumer) {
        // The frame map goes out before super.send, so the consumer receives the id-to-frame
        // mapping first.
        consumer.accept(JvmRecordEvents.instance(JvmRecordEventType.OBJECT_FRAMES_MAP, frameWithMark.createFramePool()));
        super.send(consumer);
    }

    @Override
    public void saveToFile() {
        // createFramePool is otherwise called from send; when send has not run, it is called here
        // so the pool is built before saving.
        if (!isExecuteSend) {
            frameWithMark.createFramePool();
        }
        classes.forEach((className, stackTrace) -> {
            // The class name is parsed before the tree is built, so entries are stored under the
            // parsed name.
            stackTrace.setClassName(SamplingMethodSignatureParse.parseClassName(stackTrace.getClassName()));
            stackTrace.createTree();
        });
        objectPersistent();
    }

    private void buildStackTrace(String className, List<Integer> framesWithMark, long time) {
        ObjectStackTrace stackTrace = classes.get(className);
        if (stackTrace == null) {
            stackTrace = new ObjectStackTrace();
            stackTrace.setClassName(className);
            classes.put(className, stackTrace);
        }
        // initStackTrace gives an id for this frame list, and addStackTrace records that id at the
        // event time.
        Integer id = stackTrace.initStackTrace(framesWithMark);
        stackTrace.addStackTrace(id, time);
    }

    private void handleObjectInsideAndOutsideTLabStackTrace(RecordedEvent recordedEvent) {
        String className = recordedEvent.getClass("objectClass").getName();
        RecordedStackTrace recordedStackTrace = recordedEvent.getStackTrace();
        // Events without a stack trace are skipped entirely and do not even create a class entry.
        if (recordedStackTrace != null) {
            List<Integer> framesWithMark = frameWithMark.transform2StackTraceWithMark(recordedStackTrace);
            buildStackTrace(className, framesWithMark, recordedEvent.getStartTime().toEpochMilli());
        }
    }

    private void objectPersistent() {
        // This writes into the same OBJECT folder as AggregateObjectAllocation, since both report
        // RecordType.OBJECT, but with different flags.
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(
                RecordUtils.recordingDataDir + RecordConstants.JFR_DIR + File.separator + recordingId + File.separator + recordType().name(),
                true, true, false);
        try {
            objectStackTracePersistent(objectPersistentUtil);
            // The frame pool is written after all index entries and the finish flag.
            objectPersistentUtil.writeFramesMapObject(frameWithMark.getFramePool());
        } finally {
            objectPersistentUtil.closeWrite();
            objectPersistentUtil.changeFilePermission();
        }
    }

    private void objectStackTracePersistent(ObjectPersistentUtil objectPersistentUtil) {
        classes.values().forEach(objectStackTrace -> {
            objectPersistentUtil.saveIndexAndContentToFile(objectStackTrace.getStackNode(), objectStackTrace.getClassName());
            objectStackTrace.getSegmentStackTraceMap().forEach((time, segmentStackTrace) -> {
                // Segment entries use the key className + "#" + time, for example "Foo#12", next
                // to the class-wide entry stored under "Foo".
                objectPersistentUtil.saveIndexAndContentToFile(segmentStackTrace.getStackNode(), objectStackTrace.getClassName() + "#" + time);
            });
        });
        // The finish flag is added only after every class and segment entry has been saved.
        objectPersistentUtil.addFinishFlagToIndexFile();
    }

}
