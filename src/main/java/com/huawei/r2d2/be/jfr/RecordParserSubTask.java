/*
 * Parses one record type of a recording to the end and writes the aggregate and translate results
 * to disk. The constructor has RecordUtils.selectEvents fill both lists for this type, so they are
 * ready before parse. parse reads every event, feeds the matching aggregates and translates, saves
 * each of them to file, and then creates the read-only finished file. A stop through setRunning is
 * seen between events and between saves, because the flag is volatile.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordParserSubTask {
    private final Path recordPath;

    private final String recordingId;

    private List<Aggregate<? extends BasicDto>> aggregates;

    private List<Translate> translates;

    /**
     * mark is running of the current Recording
     */
    private volatile boolean isRunning = true;

    private RecordType recordType;

    /**
     * Event selection happens here, so an instance is ready to parse as soon as it is built.
     */
    public RecordParserSubTask(String recordingId, RecordType recordType) {
        this.recordPath = Paths.get((RecordUtils.recordingDataDir + recordingId));
        this.recordingId = recordingId;
        this.translates = new ArrayList<>();
        this.aggregates = new ArrayList<>();
        this.recordType = recordType;

        initData();

    }

    /**
     * The finished file is created even after a stop or an unreadable recording, since
     * writeTabPage only returns or logs in those cases.
     */
    public void parse() {
        writeTabPage();

        createFinishedFile();
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * An IOException ends reading, is logged, and saving still runs with what was gathered. A stop
     * returns before any saving. Unlike in RecordParser, a runtime exception on one event is not
     * caught and ends the whole parse.
     */
    private void writeTabPage() {
        long startTime = System.currentTimeMillis();

        //parse JFR file
        try (RecordingFile file = new RecordingFile(recordPath)) {
            while (file.hasMoreEvents()) {
                if (!isRunning) {
                    return;
                }
                RecordedEvent recordedEvent = file.readEvent();
                aggregateEvents(recordedEvent);
                sendSpecifiedEventsDirect(recordedEvent);
            }
        } catch (IOException e) {
            log.error("failed to parses the JFR when parsing RecordFile, skip this event. stack trace :", e);
        }

        long parseTime = System.currentTimeMillis();
        log.info("parse jfr and store all time {} ms, recordType:{}", (parseTime - startTime), this.recordType);

        // save and save to file
        saveAggregate();
        saveTranslate();
    }

    private void aggregateEvents(RecordedEvent event) {
        aggregates
                .stream()
                .filter(item -> item.test(event))
                .forEach(item -> item.consume(event));
    }

    private void sendSpecifiedEventsDirect(RecordedEvent event) {
        translates
                .stream()
                .filter(item -> item.test(event))
                .forEach(item -> {
                    // translation
                    BasicDto obj = item.transform(event);

                    // get Event Type
                    JvmRecordEventType type = item.type(event);

                    item.send(type, obj);
                });
    }

    /**
     * A stop between aggregates leaves the rest unsaved.
     */
    private void saveAggregate() {
        for (Aggregate<? extends BasicDto> aggregate : aggregates) {
            if (!isRunning) {
                return;
            }
            aggregate.saveToFile();
        }
    }

    /**
     * Same stop check per translate; translates are saved only after all aggregates.
     */
    private void saveTranslate() {
        for (Translate translate : translates) {
            if (!isRunning) {
                return;
            }
            translate.saveToFile();
        }
    }

    /**
     * selectEvents fills the two lists in place for this record type and recording.
     */
    private void initData() {
        RecordUtils.selectEvents(this.translates, this.aggregates, this.recordType, this.recordingId, null);
    }

    /**
     * Marks this type as done with a read-only file at the path RecordParserUtils gives for the
     * recording and type.
     */
    private void createFinishedFile() {
        String finishedFilePath = RecordParserUtils.getFinishedFilePath(recordingId, recordType);
        FileExtUtils.createDirOrFile(finishedFilePath, false);
        RestrictedFileUtils.restrictReadOnlyFileAccess(finishedFilePath);
    }

}
