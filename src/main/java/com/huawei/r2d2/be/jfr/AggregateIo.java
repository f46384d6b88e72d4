/*
 * Groups the file or socket IO events of one recording into one IOSummary per file path or per IP
 * address, depending on the record type given at construction. The constructor registers the JFR
 * event names for that type, each event is turned into an IOInfo and passed to handleIOInfo, which
 * folds it into ioSummaryMap. Before the summaries are returned or saved, addTimeZoneData gathers
 * every timestamp key from all read and write event maps, fills each gap between the smallest and
 * largest, and attaches the resulting set to every summary. readDataFromFile can replace the map
 * with stored summaries, in which case collection skips that timestamp step.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.IOInfo;
import com.huawei.r2d2.be.jfr.dto.IOSummary;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * solve socket or file IO
 */
@Slf4j
public class AggregateIo extends Aggregate<IOSummary> {

    private RecordType recordType;

    /**
     * Keyed by file path for FILE_IO and by IP for SOCKET_IO.
     */
    private Map<String, IOSummary> ioSummaryMap = new HashMap<>(10000);

    /**
     * Shared timestamp set that ends up attached to every summary in the map.
     */
    private Set<Long> timeZone = new HashSet<>(10000);

    /**
     * Set once readDataFromFile has loaded the map from storage.
     */
    private boolean isDataFormFile = false;

    public AggregateIo(RecordType recordType, String recordingId) {
        super(recordingId);
        this.recordType = recordType;
        // A record type other than FILE_IO or SOCKET_IO registers no events, so the map stays
        // empty.
        switch (recordType) {
            case FILE_IO:
                addAggregate("jdk.FileRead", (recordEvent) -> new IOInfo(recordEvent, recordType), this::handleIOInfo);
                addAggregate("jdk.FileWrite", (recordEvent) -> new IOInfo(recordEvent, recordType), this::handleIOInfo);
                addAggregate("jdk.FileForce", (recordEvent) -> new IOInfo(recordEvent, recordType), this::handleIOInfo);
                break;
            case SOCKET_IO:
                addAggregate("jdk.SocketRead", (recordEvent) -> new IOInfo(recordEvent, recordType), this::handleIOInfo);
                addAggregate("jdk.SocketWrite", (recordEvent) -> new IOInfo(recordEvent, recordType), this::handleIOInfo);
                break;
            default:
                break;
        }
    }

    private void handleIOInfo(IOInfo ioInfo) {
        String key = null;
        switch (recordType) {
            case FILE_IO:
                key = ioInfo.getPath();
                break;
            case SOCKET_IO:
                key = ioInfo.getIp();
                break;
            default:
                break;
        }
        // The summary is built from the first event seen for a key, and updateIOSummary then runs
        // for every event, the first one included.
        ioSummaryMap.putIfAbsent(key, new IOSummary(ioInfo, recordType));
        ioSummaryMap.get(key).updateIOSummary(ioInfo);
    }

    @Override
    public JvmRecordEventType type() {
        // Every record type other than FILE_IO reports as SOCKET_IO.
        return RecordType.FILE_IO.equals(recordType) ? JvmRecordEventType.FILE_IO : JvmRecordEventType.SOCKET_IO;
    }

    @Override
    public RecordType recordType() {
        return recordType;
    }

    @Override
    Collection<IOSummary> collection() {
        // Skipped for data that came from readDataFromFile.
        if (!this.isDataFormFile) {
            addTimeZoneData();
        }
        return ioSummaryMap.values();
    }

    private void ioSummaryPersistent() {
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(
                RecordUtils.recordingDataDir + "jfr" + File.separator + recordingId + File.separator + recordType()
                        .name(), true,
                false, true);
        // The finally block closes the writer and changes the file permission even when writing
        // the map throws.
        try {
            objectPersistentUtil.writeBasicObject(ioSummaryMap);
        } finally {
            objectPersistentUtil.closeWrite();
            objectPersistentUtil.changeFilePermission();
        }
    }

    @Override
    boolean readDataFromFile() {
        boolean hasFinishedStoring = RecordParserUtils.hasFinishedStoring(recordingId, recordType());
        if (!hasFinishedStoring) {
            return false;
        }
        String path = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name();
        ObjectPersistentUtil objectPersistentUtil = new ObjectPersistentUtil(path, false, false, false);
        long times = System.currentTimeMillis();
        HashMap<String, IOSummary> basicObject = objectPersistentUtil.readBasicObject();
        // A missing or empty stored map returns false and leaves the current map and flag
        // untouched.
        if (basicObject == null || basicObject.size() == 0) {
            return false;
        } else {
            log.info(" query IO parser file,times:{}ms", System.currentTimeMillis() - times);
            ioSummaryMap = basicObject;
            isDataFormFile = true;
            return true;
        }
    }

    @Override
    public void saveToFile() {
        if (!this.isExecuteSend) {
            addTimeZoneData();
        }
        ioSummaryPersistent();
    }

    private void addTimeZoneData() {
        takeTimeZone();
        ioSummaryMap.forEach((path, ioSummary) -> {
            // Every summary gets the same set instance, not its own copy.
            ioSummary.setTimeZone(timeZone);
        });
        log.info("ioSummary map size is: {}", ioSummaryMap.size());
    }

    private void takeTimeZone() {
        ioSummaryMap.forEach((path, summary) -> {
            timeZone.addAll(summary.getBasicIOSummary().getReadEventMap().keySet());
            timeZone.addAll(summary.getBasicIOSummary().getWriteEventMap().keySet());
        });
        updateContinuousTimeZone(timeZone);
    }

    /**
     * Makes the set contiguous by adding every integer from min to max, for example {3, 6} becomes
     * {3, 4, 5, 6}.
     */
    private void updateContinuousTimeZone(Set<Long> timeZone) {
        if (timeZone.isEmpty()) {
            return;
        }
        long endTime = Collections.max(timeZone);
        long startTime = Collections.min(timeZone);
        while (startTime <= endTime) {
            timeZone.add(startTime);
            startTime++;
        }
    }
}
