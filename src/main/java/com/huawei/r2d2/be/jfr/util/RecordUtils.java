/*
 * Supplies helpers for reading JFR recordings. A magic-byte check tells whether a path holds a
 * recording, and a scan reports which event groups a recording contains. A dispatcher picks the
 * translators and aggregators for a requested RecordType, and a bucketing helper splits
 * timestamped data into fixed-length segments. ENABLE_MAP, filled once in the static block, links
 * event type names to EnableEventType names and is read only by the enable-property scan.
 * recordingDataDir is a shared, mutable path prefix that RecordSuggestionCreatorUtil joins into
 * its file paths.
 */
package com.huawei.r2d2.be.jfr.util;

import com.huawei.r2d2.be.jfr.Aggregate;
import com.huawei.r2d2.be.jfr.AggregateEnv;
import com.huawei.r2d2.be.jfr.AggregateGc;
import com.huawei.r2d2.be.jfr.AggregateGcConfiguration;
import com.huawei.r2d2.be.jfr.AggregateIo;
import com.huawei.r2d2.be.jfr.AggregateJavaMethod;
import com.huawei.r2d2.be.jfr.AggregateMonitor;
import com.huawei.r2d2.be.jfr.AggregateNativeMethod;
import com.huawei.r2d2.be.jfr.AggregateObjectAllocation;
import com.huawei.r2d2.be.jfr.AggregateObjectStackTrace;
import com.huawei.r2d2.be.jfr.AggregateRawThreadDump;
import com.huawei.r2d2.be.jfr.AggregateStackTrace;
import com.huawei.r2d2.be.jfr.Translate;
import com.huawei.r2d2.be.jfr.TranslateEnv;
import com.huawei.r2d2.be.jfr.TranslateOldObject;
import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import jdk.jfr.consumer.RecordingFile;

import lombok.extern.slf4j.Slf4j;

/**
 * util method for recording.
 */
@Slf4j
public class RecordUtils {
    /**
     * store the jfr data directory.
     */
    public static String recordingDataDir;

    /**
     * maps a JFR event type name to the enable property it indicates
     */
    private static final Map<String, String> ENABLE_MAP = new HashMap<>();

    private static final byte[] FILE_MAGIC = {0x46, 0x4C, 0x52, 0x00};

    /**
     * Initialize configuration.
     */
    static {
        // Several event names share one property, e.g. both method sample events map to
        // ENABLE_METHOD_SAMPLE, so the set of properties found is smaller than the set of event
        // names.
        ENABLE_MAP.put("jdk.ThreadDump", EnableEventType.ENABLE_THREAD_DUMP.name());
        ENABLE_MAP.put("jdk.ExecutionSample", EnableEventType.ENABLE_METHOD_SAMPLE.name());
        ENABLE_MAP.put("jdk.NativeMethodSample", EnableEventType.ENABLE_METHOD_SAMPLE.name());
        ENABLE_MAP.put("jdk.FileRead", EnableEventType.ENABLE_FILE_IO.name());
        ENABLE_MAP.put("jdk.FileWrite", EnableEventType.ENABLE_FILE_IO.name());
        ENABLE_MAP.put("jdk.FileForce", EnableEventType.ENABLE_FILE_IO.name());
        ENABLE_MAP.put("jdk.SocketRead", EnableEventType.ENABLE_SOCKET_IO.name());
        ENABLE_MAP.put("jdk.SocketWrite", EnableEventType.ENABLE_SOCKET_IO.name());
        ENABLE_MAP.put("jdk.OldObjectSample", EnableEventType.ENABLE_OLD_SAMPLE.name());
    }
    
    /**
     * Determine whether the file is JFR.
     * 
     * @param filePath the filePath
     * @return true or false
     */
    public static boolean isJFR(String filePath) {
        try (FileInputStream fileInputStream = new FileInputStream(filePath);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream)) {
            // Reads exactly FILE_MAGIC.length bytes and stops at the first mismatch. A shorter
            // file raises EOFException, which, like a missing file, ends in false.
            for (byte val : FILE_MAGIC) {
                if (dataInputStream.readByte() != val) {
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * get enable info from file path.
     *
     * @param recordPath filePath
     * @return Set<String>
     */
    public static Set<String> getEnableProperties(String recordPath) {
        try (RecordingFile file = new RecordingFile(Paths.get(recordPath))) {
            return getEnableProperties(file);
        } catch (IOException e) {
            // A parse failure reaches the caller as a BadRequestException carrying the localized
            // recording.parse.error message.
            log.error("failed to get threadDump and sampling info from jfr file. stack trace :" + e);
            throw new BadRequestException(Translator.toLocale("recording.parse.error"));
        }
    }

    private static Set<String> getEnableProperties(RecordingFile recordingFile) throws IOException {
        Set<String> enableProperties = new HashSet<>();
        // Stops as soon as every EnableEventType has been seen instead of reading the whole
        // recording. This relies on each constant having an entry in ENABLE_MAP; a constant
        // without one would force a full scan.
        while (recordingFile.hasMoreEvents() && enableProperties.size() != EnableEventType.values().length) {
            // Events whose type is absent from ENABLE_MAP are read and ignored.
            String eventName = recordingFile.readEvent().getEventType().getName();
            String property = ENABLE_MAP.get(eventName);
            if (property != null) {
                enableProperties.add(property);
            }
        }
        return enableProperties;
    }

    /**
     * select an event type.
     *
     * @param translates  translate collection
     * @param aggregates  aggregate collection
     * @param suggestionType suggestionType
     * @param id          id
     * @param consumer    callback consumer
     */
    public static void selectEvents(List<Translate> translates,
                                    List<Aggregate<? extends BasicDto>> aggregates,
                                    RecordType suggestionType,
                                    String id,
                                    Consumer<Object> consumer) {
        // Only appends to the caller's lists, and the consumer goes only to Translate instances.
        // ENV adds a translator and an aggregator, GC adds the configuration aggregator before the
        // GC aggregator, OLD_OBJECT_SAMPLE adds only a translator, and any type without a case
        // adds nothing.
        switch (suggestionType) {
            case ENV:
                translates.add(new TranslateEnv(id, consumer));
                aggregates.add(new AggregateEnv(id));
                break;
            case GC:
                aggregates.add(new AggregateGcConfiguration(id));
                aggregates.add(new AggregateGc(id));
                break;
            case METHOD_SAMPLING:
                aggregates.add(new AggregateJavaMethod(id));
                break;
            case NATIVE_METHOD_SAMPLING:
                aggregates.add(new AggregateNativeMethod(id));
                break;
            case OBJECT:
                aggregates.add(new AggregateObjectAllocation(id));
                break;
            case OBJECT_STACKTRACE:
                aggregates.add(new AggregateObjectStackTrace(id));
                break;
            case LOCK:
                aggregates.add(new AggregateMonitor(id));
                break;
            case THREAD_DUMP:
                aggregates.add(new AggregateRawThreadDump(id));
                break;
            case FILE_IO:
                aggregates.add(new AggregateIo(RecordType.FILE_IO, id));
                break;
            // The stack-trace cases pass FILE_IO or SOCKET_IO, not the stack-trace type, to the
            // aggregator.
            case FILE_STACKTRACE:
                aggregates.add(new AggregateStackTrace(RecordType.FILE_IO, id));
                break;
            case SOCKET_IO:
                aggregates.add(new AggregateIo(RecordType.SOCKET_IO, id));
                break;
            case SOCKET_STACKTRACE:
                aggregates.add(new AggregateStackTrace(RecordType.SOCKET_IO, id));
                break;
            case OLD_OBJECT_SAMPLE:
                translates.add(new TranslateOldObject(id, consumer));
                break;
            default:
                break;
        }
    }

    /**
     * Values stored in the set returned by getEnableProperties; the number of constants is also
     * the early-exit limit of its scan loop.
     */
    public enum EnableEventType {
        ENABLE_THREAD_DUMP,

        ENABLE_METHOD_SAMPLE,

        ENABLE_FILE_IO,

        ENABLE_SOCKET_IO,

        ENABLE_OLD_SAMPLE,
    }

    /**
     * initialize array list arrays by default capacity to save memory.
     *
     * @param dataMap map data, key as timestamp, value as object
     * @param start   first data timestamp
     * @param interval segment length
     * @param segmentNum array size
     * @param <T> object type
     * @return list of array
     */
    public static <T> ArrayList<T>[] initArrayList(Map<Long, T> dataMap, long start, long interval, final int segmentNum) {
        // A zero interval is rejected before the long division below, which would otherwise throw
        // ArithmeticException.
        if (interval == 0) {
            throw new IllegalStateException("duration mustn't be equal to 0");
        }
        // Every slot gets its own empty list, so segments with no data are empty rather than null.
        ArrayList<T>[] segmentsArray = new ArrayList[segmentNum];
        for (int i = 0; i < segmentNum; i++) {
            segmentsArray[i] = new ArrayList<>();
        }
        dataMap.forEach((timestamp, value) -> {
            // Bucket index is the whole number of intervals since start: start 1000, interval 100
            // and timestamp 1250 give index 2. A timestamp at least one interval before start, or
            // at or after start + interval * segmentNum, gives an index outside the array and
            // throws. Because division truncates toward zero, 950 still lands in slot 0. Within a
            // segment, values follow the map's iteration order.
            int index = (int)((timestamp - start) / interval);
            segmentsArray[index].add(value);
        });
        return segmentsArray;
    }
}
