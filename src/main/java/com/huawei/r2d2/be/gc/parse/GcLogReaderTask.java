/*
 * Runs the parsing of one stored GC log recording as a Runnable. It marks the record as parsing,
 * clears stale output from its parse directory, gets a reader from the factory and reads the log,
 * then marks the record completed unless the task was stopped. A static map registers the running
 * task by log id, so getTask can find it and stop() can cancel its reader. The entry is removed in
 * the finally block on every exit path. On a parse error the record is deleted, unless stopping,
 * and the generated files are removed.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.GcLogReaderFactory;
import com.huawei.r2d2.be.gc.code.GcLogParseState;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.repository.GcLogRepository;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GcLogReaderTask implements Runnable {
    /**
     * Shared by all tasks and read from other threads through getTask, so it is a concurrent map
     * keyed by log id.
     */
    private static final Map<String, GcLogReaderTask> TASK_MAP = new ConcurrentHashMap<>();

    private String gcLogId;
    private GcLogRepository repository;
    private ThorServerProperties properties;

    private AbstractGcLogReader reader;
    /**
     * Set by stop(); run checks it before starting and again before marking the record completed.
     */
    private boolean isStopping;

    public GcLogReaderTask(String gcLogId, GcLogRepository repository, ThorServerProperties properties) {
        this.gcLogId = gcLogId;
        this.repository = repository;
        this.properties = properties;
        isStopping = false;
    }

    public void stop() {
        isStopping = true;
        // run assigns reader before it registers the task in TASK_MAP, so a task obtained through
        // getTask already has reader assigned.
        reader.cancel();
    }

    public static GcLogReaderTask getTask(String gcLogId) {
        return TASK_MAP.get(gcLogId);
    }

    @Override
    public void run() {
        if (isStopping) {
            return;
        }

        Optional<GcLogRecording> optional = repository.findById(gcLogId);
        try {
            if (optional.isEmpty()) {
                // No record means nothing to parse; the finally block still removes the id, which
                // is harmless because it was never added.
                return;
            }
            GcLogRecording recording = optional.get();
            recording.setState(GcLogParseState.PARSING);
            repository.save(recording);

            // 解析前移除parsePath目录旧文件
            cleanUpParserFile(recording.getParsePath());

            reader = GcLogReaderFactory.getLogReader(recording.getParsePath(), recording.getSavePath(), null, "");
            TASK_MAP.put(gcLogId, this);
            if (reader != null) {
                reader.read();
            }
            // 上传文件，parsePath对应文件应设置为只读
            String prefix = properties.getRecording().getDataDir() + "gcLog";
            // The prefix is the data directory followed directly by "gcLog" with no separator
            // added, e.g. "/data/" gives "/data/gcLog"; only parse paths under it are made
            // read-only.
            if (recording.getParsePath().startsWith(prefix)) {
                RestrictedFileUtils.restrictReadOnlyFileAccess(recording.getParsePath());
            }

            // A stopped task leaves the record in PARSING state instead of marking it completed.
            if (!isStopping) {
                recording.setState(GcLogParseState.PARSE_COMPLETED);
                repository.save(recording);
            }
        } catch (IOException | DateTimeException | IllegalArgumentException ex) {
            log.error("parse gc log file failed, ex:{}", ex.getMessage());
            if (!isStopping) {
                // The record is deleted only when the failure is not caused by stopping, but the
                // generated files are cleaned up in both cases.
                optional.ifPresent(record -> repository.delete(record));
            }

            // 解析失败时，需要移除parsePath下生成文件
            cleanUpParserFile(optional.get().getParsePath());
        } finally {
            // Removing here unregisters the task whether parsing succeeded, failed or returned
            // early.
            TASK_MAP.remove(gcLogId);
        }
    }

    /**
     * 清理目标路径下已存在文件
     * 
     * @param path 目标路径
     */
    private void cleanUpParserFile(String path) {
        File directory = new File(path);
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so there is
        // nothing to clean.
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Keeps only a subdirectory named after this log id; every other file and subdirectory
            // is deleted.
            if (file.isDirectory() && file.getName().equals(gcLogId)) {
                continue;
            }
            FileUtils.deleteFile(file);
        }
    }
}
