/*
 * Runnable that persists, for one recording, each record type listed in
 * RecordParserUtils.TOPIC_PERSISTENCE_LIST, one RecordParserSubTask at a time. run first checks
 * the recording-level LOCKING and finished files. If neither exists, it deletes the recording
 * directory and creates LOCKING. Each type then runs under its own lock file. The recording-level
 * finished file is created only if the task was not stopped, and LOCKING is deleted at the end.
 * setRunning stops the loop and passes the flag on to the sub task in progress.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecordParserTotalTask implements Runnable {
    private static final String LOCKED_FILE = "LOCKING";

    private static final String FINISHED_FILE = "FINISHED_1.6";

    private final String recordingId;

    private volatile boolean isRunning = true;

    /**
     * Kept so setRunning can reach the sub task in progress; it is not cleared when a type
     * finishes.
     */
    private RecordParserSubTask currentSubTask;

    public RecordParserTotalTask(String recordingId) {
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        // 验证当前是否可执行任务
        boolean isDuplicated = validate();
        // Returning here skips the finally, so a LOCKING file left by another run is not deleted.
        if (isDuplicated) {
            return;
        }

        try {
            // 执行任务
            executeAllTask();

            // 创建完成标志文件
            if (isRunning) {
                // Skipped after a stop, so a later run finds no finished file, wipes the directory
                // and starts again.
                createFinishedFile();
            }
        } finally {
            // 删除lock文件
            delLockedFile();
        }

    }

    private void executeAllTask() {
        try {
            // 将任务放到并发集合中，允许关闭
            RecordParserUtils.addParserTotalTask(recordingId, this);

            // 遍历子任务
            List<RecordType> recordTypes = RecordParserUtils.TOPIC_PERSISTENCE_LIST;
            // A type whose lock file cannot be created is skipped, and the loop goes on with the
            // next type.
            for (RecordType recordType : recordTypes) {
                if (!isRunning) {
                    return;
                }

                boolean isResult = RecordParserUtils.createLockFile(recordingId, recordType);
                if (isResult) {
                    executeSubTask(recordType);
                }
            }

        } finally {
            // 清除所有缓存
            RecordParserUtils.removeAllCache(recordingId);
        }
    }

    /**
     * The sub task gets the current running flag before it is published, and this type's lock file
     * is deleted whether or not parse throws.
     */
    private void executeSubTask(RecordType recordType) {
        try {
            RecordParserSubTask subTask = new RecordParserSubTask(recordingId, recordType);
            subTask.setRunning(isRunning);
            currentSubTask = subTask;
            subTask.parse();
            // 创建完成标志文件
            RecordParserUtils.createFinishedFile(recordingId, recordType);
        } finally {
            RecordParserUtils.delLockFile(recordingId, recordType);
        }
    }

    /**
     * The own flag is set before the flag is passed on, so the type loop also stops after the
     * current sub task.
     */
    public void setRunning(final boolean isRunning) {
        this.isRunning = isRunning;
        Optional.ofNullable(currentSubTask)
                .ifPresent(item -> item.setRunning(isRunning));
    }

    private String getDirectory() {
        return (RecordParserUtils.getJFRDirectory() + recordingId + File.separator);
    }

    /**
     * Returns true when the task must not run. Synchronizing on the string literal LOCKED_FILE,
     * one shared object in the JVM, serializes the check and create across all instances, so two
     * tasks for the same recording cannot both pass.
     */
    private boolean validate() {
        // 判断当前是否能执行任务
        String lockedFile = getDirectory() + LOCKED_FILE;
        String finishedFile = getDirectory() + FINISHED_FILE;

        synchronized (LOCKED_FILE) {
            if (FileExtUtils.exists(lockedFile) || FileExtUtils.exists(finishedFile)) {
                return true;
            }

            // 清空目录
            clearDirectory();

            // 创建lock文件; a lock file that cannot be created skips the task like a duplicate.
            return !FileExtUtils.createDirOrFile(lockedFile, false);
        }
    }

    private void createFinishedFile() {
        FileExtUtils.createDirOrFile(getDirectory() + FINISHED_FILE, false);
        RestrictedFileUtils.restrictReadOnlyFileAccess(getDirectory() + FINISHED_FILE);
    }

    private void delLockedFile() {
        FileUtils.deleteFile(getDirectory() + LOCKED_FILE);
    }

    private void clearDirectory() {
        FileUtils.deleteFile(getDirectory());
    }
}
