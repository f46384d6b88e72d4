/*
 * Groups file or socket I/O stack traces by file path or socket address, depending on the
 * RecordType given at construction. FILE_IO registers read, write and force events, SOCKET_IO
 * registers read and write events, and any other type registers none. Each event updates the
 * IOStackTrace for its key, with frames encoded through one shared FrameWithMark pool. Saving
 * builds the trees and writes an entry per key plus sub-entries, then a finish flag and the frame
 * pool. send delivers the frame map first, under a file or socket map event type.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.FrameWithMark;
import com.huawei.r2d2.be.jfr.dto.IOStackTrace;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * 文件与socket聚合.
 */
@Slf4j
public class AggregateStackTrace extends Aggregate<IOStackTrace> {

    /**
     * Fixed at construction; it chooses the events, the key field, the event types sent and the
     * storage folder.
     */
    private RecordType recordType;

    /**
     * Keyed by file path or socket address, with an initial capacity of 10000.
     */
    private Map<String, IOStackTrace> iOStackTraceMap = new HashMap<>(10000);

    private FrameWithMark frameWithMark = new FrameWithMark();

    public AggregateStackTrace(RecordType recordType, String recordingId) {
        super(recordingId);
        this.recordType = recordType;
        switch (recordType) {
            case FILE_IO:
                addAggregate("jdk.FileRead", event -> event, this::handleStackTrace);
                addAggregate("jdk.FileWrite", event -> event, this::handleStackTrace);
                addAggregate("jdk.FileForce", event -> event, this::handleStackTrace);
                break;
            case SOCKET_IO:
                addAggregate("jdk.SocketRead", event -> event, this::handleStackTrace);
                addAggregate("jdk.SocketWrite", event -> event, this::handleStackTrace);
                break;
            default:
                break;
        }
    }

    private void handleStackTrace(RecordedEvent event) {
        String key = null;
        switch (recordType) {
            case FILE_IO:
                // A null path is stored under the string "null", so all such events share one
                // entry.
                key = event.getString("path") == null ? "null" : event.getString("path");
                break;
            case SOCKET_IO:
                // Socket events are keyed by the address field as read.
                key = event.getString("address");
                break;
            default:
                break;
        }
        // Only the first event for a key seeds its IOStackTrace; every event, including the first,
        // is then applied through updateStackTrace.
        iOStackTraceMap.putIfAbsent(key, new IOStackTrace(event, recordType));
        iOStackTraceMap.get(key).updateStackTrace(event, frameWithMark, recordType);
    }

    @Override
    public JvmRecordEventType type() {
        // Any type other than FILE_IO maps to the socket event type.
        return recordType.equals(RecordType.FILE_IO) ? JvmRecordEventType.FILE_STACKTRACE
                : JvmRecordEventType.SOCKET_STACKTRACE;
    }

    @Override
    public RecordType recordType() {
        return recordType;
    }

    @Override
    Collection<IOStackTrace> collection() {
        // Returns a new empty list on each call, so the base class gets no per-key items.
        return new ArrayList<>();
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
        // Only the frame pool is restored; the path or address map stays empty after a read.
        frameWithMark.setFramePool(framesMapObject);
        return true;
    }

    @Override
    public void saveToFile() {
        // When send has not run, createFramePool is called here instead, so the pool is built
        // before saving.
        if (!isExecuteSend) {
            frameWithMark.createFramePool();
        }
        iOStackTraceMap.forEach((key, ioStackTrace) -> {
            ioStackTrace.createStackTraceTree();
        });
        ioPersistent();
    }

    private void ioPersistent() {
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(
                RecordUtils.recordingDataDir + RecordConstants.JFR_DIR + File.separator + recordingId + File.separator + recordType().name(),
                true, true, false);
        try {
            iOStackTraceMap.values().forEach(ioStackTrace -> {
                ioStackTracePersistent(ioStackTrace, objectPersistentUtil);
            });
            // The finish flag follows all key entries but comes before the frame pool is written.
            objectPersistentUtil.addFinishFlagToIndexFile();
            objectPersistentUtil.writeFramesMapObject(frameWithMark.getFramePool());
        } finally {
            objectPersistentUtil.closeWrite();
            objectPersistentUtil.changeFilePermission();
        }
    }

    private void ioStackTracePersistent(IOStackTrace ioStackTrace, ObjectPersistentUtil objectPersistentUtil) {
        switch (recordType) {
            case FILE_IO:
                // File entries use the path; their sub-trees use path + "#" + key, for example
                // "/tmp/a.log#3". Socket entries use the IP in the same way.
                objectPersistentUtil.saveIndexAndContentToFile(
                        ioStackTrace.getBasicStackTrace().getStackNode(), ioStackTrace.getPath());
                ioStackTrace.getStackTraceMap().forEach((key, stacktrace) -> {
                    stacktrace.persistentIOStackTrace(ioStackTrace.getPath() + "#" + key, objectPersistentUtil);
                });
                break;
            case SOCKET_IO:
                objectPersistentUtil.saveIndexAndContentToFile(
                        ioStackTrace.getBasicStackTrace().getStackNode(), ioStackTrace.getIp());
                ioStackTrace.getStackTraceMap().forEach((key, stacktrace) -> {
                    stacktrace.persistentIOStackTrace(ioStackTrace.getIp() + "#" + key, objectPersistentUtil);
                });
                break;
            default:
                break;
        }
    }

    /**
     * Logs the size of the recorded pool, then returns what createFramePool builds.
     */
    HashMap<Integer, String> collectionMap() {
        log.info("traceMap size is: {}", frameWithMark.getRecordFramePool().size());
        return frameWithMark.createFramePool();
    }

    /**
     * 将数据发送.
     *
     * @param consumer 数据的消费者
     */
    @Override
    void send(Consumer<Object> consumer) {
        // The frame map is wrapped in a one-element set and sent as FILE_IO_MAP for files and
        // SOCKET_IO_MAP otherwise.
        JvmRecordEvents<Set<HashMap<Integer, String>>> jvmRecordEvents = JvmRecordEvents
                .instance(recordType.equals(RecordType.FILE_IO) ? JvmRecordEventType.FILE_IO_MAP
                        : JvmRecordEventType.SOCKET_IO_MAP,
                        Collections.singleton(collectionMap()));
        consumer.accept(jvmRecordEvents);
        // The base send runs only after the frame map has been delivered.
        super.send(consumer);
    }
}
