/*
 * Persists per-recording optimization suggestions as serialized RecordSuggestion files and pushes
 * them to a callback registered per recording id. A caller registers its consumer through
 * executeOptimizationSuggestionsTask, which at once replays any suggestion files already on disk.
 * Later results reach the same consumer through sendData until removeCallBackConsumer drops it.
 * Files live under recordingDataDir/jfr/<id>/SUGGESTION, one per SuggestionFileName constant and
 * locale language. The divide helpers supply fixed-scale rounding, as used by byteToMb.
 */
package com.huawei.r2d2.be.jfr.util;

import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.server.util.LocaleUtil;
import com.huawei.r2d2.be.server.websocket.event.RecordSuggestion;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.profiler.util.Strings;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 建议生成共用方法
 */
@Slf4j
public class RecordSuggestionCreatorUtil {
    /**
     * Keyed by recording id. A second registration for the same id replaces the earlier consumer,
     * and a lookup for an unregistered id returns null.
     */
    private static final ConcurrentHashMap<String, BiConsumer<RecordType, Object>> CALL_BACK_CONSUMER
            = new ConcurrentHashMap<>();

    /**
     * Registration must come before the replay, because sendFromFile looks the consumer up in the
     * map and sends nothing if it is absent.
     */
    public static void executeOptimizationSuggestionsTask(BiConsumer<RecordType, Object> consumer, String recordingId) {
        addCallBackConsumer(recordingId, consumer);
        sendFromFile(recordingId);
    }

    /**
     * Resolves the locale the same way readFromFile does, so this reports whether a read for this
     * id would find the file.
     */
    public static boolean checkFileExist(String recordingId, SuggestionFileName fileName) {
        return new File(getFileFullName(recordingId, fileName)).exists();
    }

    public static void removeCallBackConsumer(String recordingId) {
        CALL_BACK_CONSUMER.remove(recordingId);
    }

    private static void addCallBackConsumer(String recordingId, BiConsumer<RecordType, Object> reportConsumer) {
        CALL_BACK_CONSUMER.put(recordingId, reportConsumer);
    }

    /**
     * send record call back recordType event
     *
     * @param id            record id
     * @param suggestionType recordType
     * @param suggestion    RecordSuggestion
     */
    public static void sendData(String id, RecordType suggestionType, RecordSuggestion suggestion) {
        // Suggestions produced for an id with no registered consumer, or after
        // removeCallBackConsumer, are logged and dropped.
        BiConsumer<RecordType, Object> consumer = CALL_BACK_CONSUMER.get(id);
        if (consumer == null) {
            log.warn("CALL_BACK_CONSUMER not find, recordingId: {}", id);
            return;
        }
        consumer.accept(suggestionType, suggestion);
    }

    public static BigDecimal calculateDivide(double number1, double number2, int scale) {
        // Divisors whose magnitude is below 1e-10 are rejected. Otherwise the quotient is rounded
        // half-up to scale digits, e.g. 1 / 3 with scale 2 gives 0.33 and 2 / 3 gives 0.67.
        if (Math.abs(number2) < 1e-10) {
            throw new IllegalStateException("dividend mustn't be equal to 0");
        }
        return BigDecimal.valueOf(number1)
                .divide(BigDecimal.valueOf(number2), scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal calculateDivide(double number1, double number2) {
        final int scale = 2;
        return calculateDivide(number1, number2, scale);
    }

    /**
     * Divides by 1048576 at scale 2, then drops trailing zeros: 1572864 bytes gives 1.50, returned
     * as "1.5", and 1048576 gives "1".
     */
    public static String byteToMb(long byteValue) {
        return calculateDivide(byteValue, 1024 * 1024)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * The caller picks the locale here, while readers resolve it from the recording's sampling
     * locale or the request locale, so readFromFile does not find a file written under another
     * language. An IOException is logged and the suggestion is not saved.
     */
    public static void saveToFile(RecordSuggestion report, String recordingId, SuggestionFileName fileName, Locale
            locale) {
        File file = createFile(recordingId, fileName, locale);
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(report);
            PersistentUtil.changeFilePermission(new String[]{file.getCanonicalPath()});
        } catch (IOException e) {
            log.error("save recordAnalyseReport file error. stack trace :", e);
        }
    }

    private static void sendFromFile(String id) {
        BiConsumer<RecordType, Object> consumer = CALL_BACK_CONSUMER.get(id);
        if (consumer == null) {
            return;
        }
        // Replays in enum order ENVIRONMENT, GC, MEMORY_OLD_OBJECT, tagging each found suggestion
        // with its constant's RecordType; missing or unreadable files are skipped.
        for (SuggestionFileName fileName : SuggestionFileName.values()) {
            sendFromFile(id, fileName, consumer);
        }
    }

    private static void sendFromFile(String id, SuggestionFileName fileName, BiConsumer<RecordType, Object> consumer) {
        readFromFile(id, fileName).ifPresent((suggestion) -> consumer.accept(fileName.getRecordType(), suggestion));
    }

    private static File createFile(String id, SuggestionFileName fileName, Locale locale) {
        File file = new File(getFileFullName(id, fileName, locale));
        try {
            File parentFile = file.getParentFile();
            // Computed before mkdirs so it names the topmost directory this call is about to
            // create; that path, if any, is then given read-only restriction.
            String firstNotExistFilePath = FileExtUtils.findFirstNoExistPath(parentFile.getPath());
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                log.warn("create file {} failed!", firstNotExistFilePath);
            }

            if (Strings.isNotEmpty(firstNotExistFilePath)) {
                RestrictedFileUtils.restrictReadOnlyFileAccess(firstNotExistFilePath);
            }

            // Access restriction is applied only to a newly created file; an existing file is
            // reused and overwritten by saveToFile.
            if (!file.exists()) {
                file.createNewFile();
                RestrictedFileUtils.restrictReadWriteFileAccess(file.getPath());
            }
        } catch (IOException e) {
            log.error("create recordAnalyseReport file error. stack trace :", e);
        }
        return file;
    }

    private static String getFileFullName(String id, SuggestionFileName fileName) {
        Locale locale = LocaleUtil.getSamplingLocale(id);
        // Prefers the locale stored for this sampling id and falls back to the current Spring
        // request locale.
        locale = (locale == null) ? LocaleContextHolder.getLocale() : locale;
        return getFileFullName(id, fileName, locale);
    }

    private static String getFileFullName(String id, SuggestionFileName fileName, Locale locale) {
        // recordingDataDir is joined without a separator, so it must end with one. Only the
        // language part of the locale is used: GC under en_US becomes .../SUGGESTION/GC_en.
        return RecordUtils.recordingDataDir + "jfr" + File.separator + id + File.separator + "SUGGESTION"
                + File.separator + fileName.name() + "_" + locale.getLanguage();
    }

    /**
     * get RecordSuggestion from file.
     *
     * @param id       id
     * @param fileName fileName
     * @return RecordSuggestion
     */
    public static Optional<RecordSuggestion> readFromFile(String id, SuggestionFileName fileName) {
        String path = getFileFullName(id, fileName);
        File file = new File(path);
        // Returns empty when the file is absent, when reading or deserializing fails, or when the
        // stored object is not a RecordSuggestion.
        if (!file.exists()) {
            return Optional.empty();
        }
        try (
                ObjectInputStream objectInputStream = SecureObjectInputStream.getInstance(file)) {
            Object object = objectInputStream.readObject();
            if (object instanceof RecordSuggestion) {
                return Optional.of((RecordSuggestion) object);
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("read recordAnalyseReport file error. stack trace :", e);
        }
        return Optional.empty();
    }

    /**
     * Constant names are the file name prefixes, so renaming one changes the path and leaves
     * existing files unread.
     */
    public enum SuggestionFileName {
        ENVIRONMENT(RecordType.ENV),
        GC(RecordType.GC),
        MEMORY_OLD_OBJECT(RecordType.OBJECT);

        SuggestionFileName(RecordType recordType) {
            this.recordType = recordType;
        }

        RecordType recordType;

        public RecordType getRecordType() {
            return recordType;
        }
    }

    public enum SuggestionLabel {
        ENVIRONMENT,
        GC,
        MEMORY,
        OLD_OBJECT,
    }
}
