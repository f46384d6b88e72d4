/*
 * Reads a recording file, feeds each event to the aggregates and translates that accept it, then
 * sends aggregate results through the consumer and flushes the translates. parse first tries to
 * restore every aggregate and translate from saved files. If all of them restore, the recording is
 * never opened. Otherwise the events are parsed, sent, and then saved to file on a pool thread.
 * While a parse runs, it is registered in a static map keyed by session id and record type, so
 * another caller can find it with getRecordThreadMap and stop it through setRunning. The running
 * flag is checked between events and between aggregates.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.RecordUtils;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

/**
 * parse jfr file
 *
 **/
@Slf4j
public class RecordParser {
    static final int SIMPLE_MAX_CACHE_SIZE = 100;

    static final int AGGREGATION_MAX_CACHE_SIZE = 100;

    /**
     * sessionId UI request jfr
     */
    private static final ConcurrentHashMap<String, Map<RecordType, RecordParser>> RECORD_THREAD_MAP
            = new ConcurrentHashMap<>();

    /**
     * Built by joining recordingDataDir and the id as plain strings; only opened when restoring
     * from saved files fails.
     */
    private final Path recordPath;

    private String recordingId;

    /**
     * These consume matching events during the parse; their accumulated results go to the consumer
     * only afterwards, in sendAggregateData.
     */
    private final List<Aggregate<? extends BasicDto>> aggregates;

    /**
     * mark is running of the current Recording
     */
    private volatile boolean isRunning = true;

    /**
     * These turn each matching event into a dto and send it themselves; the consumer is not passed
     * to them here.
     */
    private final List<Translate> translates;

    private final Consumer<Object> consumer;

    /**
     * Second key in the session map, and part of the lock and finished file names used by
     * saveToFile.
     */
    private RecordType recordType;

    public RecordParser(String recordingId, Consumer<Object> consumer, List<Translate> translates,
            List<Aggregate<? extends BasicDto>> aggregates, RecordType recordType) {
        this.recordPath = Paths.get((RecordUtils.recordingDataDir + recordingId));
        this.consumer = consumer;
        this.aggregates = aggregates;
        this.translates = translates;
        this.recordingId = recordingId;
        this.recordType = recordType;
    }

    /**
     * Returns null when the session has no registered parser; otherwise the map holds one parser
     * per record type.
     */
    public static Map<RecordType, RecordParser> getRecordThreadMap(String sessionId) {
        return RECORD_THREAD_MAP.get(sessionId);
    }

    /**
     * parse JFR file
     *
     * @param simpSessionId session id
     * @throws IOException io exception
     */
    public void parse(String simpSessionId) throws IOException {
        // Registration comes before any work so the parse can be stopped from the start; a later
        // parser for the same session and type replaces this one in the map.
        addParser(simpSessionId, recordType, this);

        long startTime = System.currentTimeMillis();
        // If every aggregate and translate restored its data, the restored data is sent and
        // flushed, and nothing is parsed or saved again.
        if (readDataFromFile()) {
            sendAggregateData();
            flush();
            clearParser(simpSessionId, recordType);
            log.debug("read parse jfr file consume time {} ms, type :{}", System.currentTimeMillis() - startTime,
                    recordType);
            return;
        }

        // Reached only when some restore failed; the finally removes the registration whether
        // parsing finished, was stopped or threw.
        try (RecordingFile file = new RecordingFile(recordPath)) {
            // parse; stop here if parsing was interrupted
            if (parseFile(file)) {
                // A stopped parse ends here, so its partial results reach neither the consumer nor
                // disk.
                return;
            }
        } finally {
            clearParser(simpSessionId, recordType);
        }

        long parseTime = System.currentTimeMillis();
        log.debug("parse jfr consume time {} ms", parseTime - startTime);

        // aggregate and send data
        sendAggregateData();

        flush();

        // The save that follows runs on a pool thread after this method returns, so the caller
        // does not wait for disk writes.
        long sendTime = System.currentTimeMillis();
        log.debug("aggregate and send message consume time {} ms", sendTime - parseTime);

        // save data to file
        ThorThreadPoolUtils.getInstance().execute(this::saveToFile);
    }

    /**
     * Returns true only when stopped. An exception on one event is logged and that event is
     * skipped, so the loop goes on with the next event.
     */
    private boolean parseFile(RecordingFile file) {
        while (file.hasMoreEvents()) {
            try {
                if (!isRunning) {
                    return true;
                }
                RecordedEvent tempEvent = file.readEvent();
                aggregateEvents(tempEvent);
                sendSpecifiedEventsDirect(tempEvent);
            } catch (Exception e) {
                log.error("failed to parses the JFR when parsing RecordFile, skip this event. stack trace :", e);
            }
        }

        return false;
    }

    /**
     * An event may feed several aggregates, since every one whose test accepts it consumes it.
     */
    private void aggregateEvents(RecordedEvent event) {
        aggregates
                .stream()
                .filter(item -> item.test(event))
                .forEach(item -> item.consume(event));
    }

    /**
     * If a translate throws, the exception reaches the per-event catch in parseFile, and later
     * translates miss that event.
     */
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
     * A stop between aggregates leaves the later ones unsent.
     */
    private void sendAggregateData() {
        for (Aggregate<? extends BasicDto> aggregate : aggregates) {
            if (!isRunning) {
                return;
            }
            aggregate.send(consumer);
        }
    }

    private void flush() {
        translates.forEach(Translate::flush);
    }

    /**
     * Nothing is saved when createLockFile reports failure. The finished file is written only if
     * every save returns without throwing. The lock file is removed in either case.
     */
    private void saveToFile() {
        boolean isPassResult = RecordParserUtils.createLockFile(recordingId, recordType);
        if (!isPassResult) {
            return;
        }

        try {
            aggregates.forEach(Aggregate::saveToFile);
            translates.forEach(Translate::saveToFile);

            // write finished file
            RecordParserUtils.createFinishedFile(recordingId, recordType);
        } finally {
            RecordParserUtils.delLockFile(recordingId, recordType);
        }
    }

    public void setRunning(Boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Stops at the first failure, leaving later ones unread. A null or empty aggregate list passes
     * the check.
     */
    private boolean readDataFromFile() {
        if (!CollectionUtils.isEmpty(aggregates)) {
            for (Aggregate<?> aggregate : aggregates) {
                if (!aggregate.readDataFromFile()) {
                    return false;
                }
            }
        }

        for (Translate translate : translates) {
            if (!translate.readDataFromFile()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Locking the outer map makes create-or-get plus put atomic with clearParser's
     * remove-then-drop; the inner HashMap is only changed under this lock.
     */
    private void addParser(String recordingId, RecordType recordType, RecordParser parser) {
        synchronized (RECORD_THREAD_MAP) {
            Map<RecordType, RecordParser> subTaskMap =
                    RECORD_THREAD_MAP.computeIfAbsent(recordingId, key -> new HashMap<>());
            subTaskMap.put(recordType, parser);
        }
    }

    /**
     * Drops the session entry when its last type goes. Example: a session with two types keeps its
     * entry after the first clear and loses it after the second.
     */
    private void clearParser(String recordingId, RecordType recordType) {
        synchronized (RECORD_THREAD_MAP) {
            Map<RecordType, RecordParser> subTaskMap = RECORD_THREAD_MAP.get(recordingId);
            if (subTaskMap != null) {
                subTaskMap.remove(recordType);
            }

            // clear the data
            if (subTaskMap != null && subTaskMap.size() == 0) {
                RECORD_THREAD_MAP.remove(recordingId);
            }
        }
    }


}
