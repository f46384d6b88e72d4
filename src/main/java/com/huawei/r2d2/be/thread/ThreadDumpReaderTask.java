/*
 * Runs one thread-dump parse job and reports failure as a ThorException with
 * THREAD_DUMP_PARSE_ERROR. start asks the factory for the default reader, reads the dump, marks
 * dumps under the recording data directory read-only, and in the finally block checks that
 * parseDirPath holds a thread_info file, deleting the parse folder when it does not. stop blocks a
 * later start and cancels a reader already created. TASK_MAP is a static concurrent map shared by
 * all tasks and keyed by threadId.
 */
package com.huawei.r2d2.be.thread;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.HandleException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

/**
 * ThreadDumpReaderTask
 *
 */
@Slf4j
public class ThreadDumpReaderTask {
    private static final Map<String, ThreadDumpReaderTask> TASK_MAP = new ConcurrentHashMap<>();
    private String threadId;
    private String threadDirPath;
    private String parseDirPath;
    private ThorServerProperties properties;
    private AbstractThreadDumpReader reader;
    private boolean isStopping;
    private String jvm;

    /**
     * ThreadDumpReaderTask
     *
     * @param threadId threadId
     * @param properties properties
     * @param threadDirPath threadDirPath
     * @param parseDirPath parseDirPath
     * @param jvm the jvm data
     */
    public ThreadDumpReaderTask(String threadId,
                                ThorServerProperties properties,
                                String threadDirPath,
                                String parseDirPath,
                                String jvm) {
        this.threadId = threadId;
        this.properties = properties;
        this.parseDirPath = parseDirPath;
        this.isStopping = false;
        this.threadDirPath = threadDirPath;
        this.jvm = jvm;
    }

    /**
     * stop
     */
    public void stop() {
        this.isStopping = true;
        if (this.reader != null) {
            this.reader.cancel();
        }
    }

    /**
     * start
     */
    public void start() {
        // A task stopped before starting never creates a reader and skips the final thread_info
        // check.
        if (this.isStopping) {
            return;
        }
        try {
            // A null version makes the factory use the JAVA_11 reader class.
            Optional<AbstractThreadDumpReader> threadDumpReaderOptional =
                    ThreadDumpReaderFactory.getThreadDumpReader(this.parseDirPath,
                            this.threadDirPath,
                            null,
                            this.jvm);
            if (!threadDumpReaderOptional.isPresent()) {
                throw new HandleException("get thread dump reader failed!");
            }
            this.reader = threadDumpReaderOptional.get();
            threadDumpReaderOptional.get().read();
            // The task is registered only after read returns and is removed again in the finally
            // block, so the entry exists only during the read-only step.
            TASK_MAP.put(threadId, this);
            // thread dumps under the data directory are made read-only
            String prefix = this.properties.getRecording().getDataDir() + "threadDump";
            if (threadDirPath.startsWith(prefix)) {
                RestrictedFileUtils.restrictReadOnlyFileAccess(threadDirPath);
            }
        } catch (IOException | IllegalArgumentException | HandleException ex) {
            // Deletes the files of a dump directory but keeps subdirectories whose name contains
            // threadId; a dump file path deletes nothing, and the finally block removes the folder.
            cleanUpParserFile(this.threadDirPath);
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.THREAD_DUMP_PARSE_ERROR);
        } finally {
            // This block runs on success too; if thread_info is missing, its ThorException
            // replaces any exception thrown from the catch block.
            TASK_MAP.remove(threadId);
            this.checkIsParsedSuccess(this.parseDirPath + File.separator + "thread_info", this.parseDirPath);
        }
    }

    private void cleanUpParserFile(String path) {
        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory() && file.getName().contains(threadId)) {
                continue;
            }
            FileUtils.deleteFile(file);
        }
    }

    /**
     * A thread_info file under parseDirPath counts as a successful parse; otherwise the whole
     * parse folder is removed and the error is thrown.
     */
    private void checkIsParsedSuccess(String threadInfoPath, String folder) {
        File threadInfo = new File(threadInfoPath);
        if (!threadInfo.exists()) {
            File file = new File(folder);
            if (file.exists()) {
                ThreadDumpReaderTask.deleteDirectory(file);
            }
            throw new ThorException(HttpStatus.INTERNAL_SERVER_ERROR, ErrorCode.THREAD_DUMP_PARSE_ERROR);
        }
    }

    /**
     * Deletes depth first, because File.delete removes a directory only when it is empty; failed
     * deletes are ignored.
     */
    private static void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
        directory.delete();
    }
}
