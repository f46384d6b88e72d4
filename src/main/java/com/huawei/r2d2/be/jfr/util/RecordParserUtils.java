/*
 * Coordinates JFR parsing on disk under recordingDataDir/jfr/<recordingId>/<type>/ with two marker
 * files per type: LOCKING while a parse runs and FINISHED_1.6 once it completes. createLockFile
 * claims a type, createFinishedFile marks it done, and delLockFile releases the claim. Total tasks
 * are kept by recording id, so stopAllTask can mark one stopped and delete its files after a
 * delay. deleteJfrParserFileByStop removes recording directories whose markers show an unfinished
 * or still locked parse.
 */
package com.huawei.r2d2.be.jfr.util;

import com.google.common.collect.Lists;
import com.huawei.r2d2.be.jfr.RecordParserTotalTask;
import com.huawei.r2d2.be.server.util.ThorThreadPoolUtils;
import com.huawei.r2d2.be.server.websocket.event.RecordType;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.util.FileExtUtils;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * jfr解析工具类
 */
@Slf4j
public class RecordParserUtils {

    public static final List<RecordType> TOPIC_PERSISTENCE_LIST = Lists.newArrayList(RecordType.ENV, RecordType.GC,
        RecordType.LOCK, RecordType.THREAD_DUMP, RecordType.METHOD_SAMPLING, RecordType.NATIVE_METHOD_SAMPLING,
        RecordType.OBJECT, RecordType.OBJECT_STACKTRACE, RecordType.OLD_OBJECT_SAMPLE, RecordType.FILE_IO,
        RecordType.FILE_STACKTRACE, RecordType.SOCKET_IO, RecordType.SOCKET_STACKTRACE);

    /**
     * 总的解析任务
     */
    private static final Map<String, RecordParserTotalTask> TOTAL_TASK_MAP = new ConcurrentHashMap<>();

    /**
     * 添加解析task，用于停止的时候将解析任务完全停止，并删除相关文件和目录
     *
     * @param recordingId 录制ID
     * @param totalTask   解析的总的task缓存
     */
    public static synchronized void addParserTotalTask(String recordingId, RecordParserTotalTask totalTask) {
        // A second task for the same recording id replaces the first, and only the one stored here
        // is reached by stopAllTask.
        TOTAL_TASK_MAP.put(recordingId, totalTask);
    }

    /**
     * 移除总解析的task
     *
     * @param recordingId 录制ID
     */
    public static synchronized void removeAllCache(String recordingId) {
        TOTAL_TASK_MAP.remove(recordingId);
    }

    /**
     * 停止的时候删除jfr的解析文件
     */
    public static void deleteJfrParserFileByStop() {
        // A recording directory holding LOCKING, or lacking FINISHED_1.6, is deleted whole;
        // otherwise each type subdirectory holding LOCKING also causes the whole recording
        // directory to be deleted, because subDirPath is passed on.
        List<File> subDirLevel1List = FileExtUtils.findSubDir(getJFRDirectory());
        for (File subDir : subDirLevel1List) {
            try {
                String subDirPath = subDir.getCanonicalPath();
                boolean isDelete = isDeleteSubDir(subDir, subDirPath, true);
                if (isDelete) {
                    continue;
                }
                List<File> subDirLevel2List = FileExtUtils.findSubDir(subDirPath);
                for (File file : subDirLevel2List) {
                    isDeleteSubDir(file, subDirPath, false);
                }
            } catch (IOException e) {
                // An IOException while resolving a canonical path skips only that recording
                // directory.
                log.debug("delete jfr directory not found");
            }
        }
    }

    /**
     * 停止总解析任务并删除文件夹
     *
     * @param recordingId recordingId
     */
    public static void stopAllTask(String recordingId) {
        // The task is marked not running at once, but both directories are deleted on the pool
        // only after a 10,000 ms sleep; the finally block deletes them even when the sleep is
        // interrupted.
        stopTotalTask(recordingId);
        ThorThreadPoolUtils.getInstance().execute(() -> {
            try {
                Thread.sleep(10L * 1000L);
            } catch (InterruptedException e) {
                log.error("occur a Interrupted error ", e);
            } finally {
                FileUtils.deleteFile(getJFRDirectory() + recordingId);
                FileUtils.deleteFile(RecordUtils.recordingDataDir + File.separator + recordingId);
            }
        });
    }

    /**
     * 判定子解析任务是否结束
     *
     * @param recordingId 录制ID
     * @param recordType        事件类型
     * @return 是否结束
     */
    public static boolean hasFinishedStoring(String recordingId, RecordType recordType) {
        return FileExtUtils.exists(getFinishedFilePath(recordingId, recordType));
    }

    /**
     * 获得解析完成的标记文件
     *
     * @param recordingId 录制ID
     * @param recordType        事件类型
     * @return 完成的标记文件
     */
    public static String getFinishedFilePath(String recordingId, RecordType recordType) {
        // For recording r1 and type GC this gives <recordingDataDir>/jfr/r1/GC/FINISHED_1.6 with /
        // as separator.
        return getJFRDirectory() + recordingId + File.separator + recordType.name() + File.separator + "FINISHED_1.6";
    }

    /**
     * 出发jfr解析的时候检查是否已经落盘或者解析
     *
     * @param recordingId 录制ID
     * @return 是否解析检查通过
     */
    public static boolean hasExecuted(String recordingId) {
        // Looks for the markers directly in the recording directory, not in the per-type
        // directories used by the other methods.
        String directory = getJFRDirectory() + recordingId + File.separator;
        String lockedFile = directory + "LOCKING";
        String finishedFile = directory + "FINISHED_1.6";
        return FileExtUtils.exists(lockedFile) || FileExtUtils.exists(finishedFile);
    }

    /**
     * jfr根路径的静态获取
     *
     * @return jfr根路径
     */
    public static String getJFRDirectory() {
        return RecordUtils.recordingDataDir + File.separator + "jfr" + File.separator;
    }

    /**
     * 任务提交的时候锁住解析数据，防止并发拉起多次解析
     *
     * @param recordingId 录制ID
     * @param recordType        事件类型
     * @return 锁结果
     */
    public static boolean createLockFile(String recordingId, RecordType recordType) {
        String lockedFile = getJFRDirectory() + recordingId + File.separator + recordType.name() + File.separator
                + "LOCKING";
        String finishedFile = getJFRDirectory() + recordingId + File.separator + recordType.name() + File.separator
                + "FINISHED_1.6";
        // The string literal is interned, so this lock serializes every createLockFile call in the
        // JVM across all recordings and types, and the existence check and creation cannot
        // interleave between threads.
        synchronized ("LOCKING") {
            if (!FileExtUtils.exists(lockedFile) && !FileExtUtils.exists(finishedFile)) {
                // Removes what an earlier, unfinished save of this type left in the recording.
                FileUtils.deleteFile(getJFRDirectory() + recordingId + File.separator + recordType.name());
                // Creates the lock file once and reports whether creation succeeded.
                return FileExtUtils.createDirOrFile(lockedFile, false);
            }
            // False when this type is already being parsed or has finished.
            return false;
        }
    }

    /**
     * 移除解析任务的对应锁
     *
     * @param recordingId 录制ID
     * @param recordType        事件类型
     */
    public static void delLockFile(String recordingId, RecordType recordType) {
        String lockedFile = getJFRDirectory() + recordingId + File.separator + recordType.name() + File.separator
                + "LOCKING";
        // Removing the lock leaves the type directory in place; only createFinishedFile marks the
        // type as complete.
        FileUtils.deleteFile(lockedFile);
    }

    /**
     * 创建解析完成的标记文件，一般代表对应的解析任务已经结束
     *
     * @param recordingId 录制ID
     * @param recordType        事件类型
     */
    public static void createFinishedFile(String recordingId, RecordType recordType) {
        String finishedFile = getJFRDirectory() + recordingId + File.separator + recordType.name() + File.separator
                + "FINISHED_1.6";
        // The marker is created and then made read-only; hasFinishedStoring and createLockFile
        // treat its existence as done.
        FileExtUtils.createDirOrFile(finishedFile, false);
        RestrictedFileUtils.restrictReadOnlyFileAccess(finishedFile);
    }

    /**
     * 停止总解析的任务
     *
     * @param recordingId 录制ID
     */
    private static synchronized void stopTotalTask(String recordingId) {
        // Only clears the running flag; the entry stays in the map until removeAllCache.
        RecordParserTotalTask totalTask = TOTAL_TASK_MAP.get(recordingId);
        Optional.ofNullable(totalTask).ifPresent(item -> item.setRunning(false));
    }

    /**
     * dir下存在锁文件，或需校验完成而完成标记不存在时，删除subDirPath目录
     */
    private static boolean isDeleteSubDir(File dir, String subDirPath, boolean isValidateFinish) throws IOException {
        // Returns true when it deleted subDirPath; for example, a dir without FINISHED_1.6 is
        // deleted when isValidateFinish is true but kept when it is false, unless LOCKING exists.
        String locking = dir.getCanonicalPath() + File.separator + "LOCKING";
        String finishedFile = dir.getCanonicalPath() + File.separator + "FINISHED_1.6";
        boolean isFinishFlag = isValidateFinish && !FileExtUtils.exists(finishedFile);
        if (FileExtUtils.exists(locking) || isFinishFlag) {
            FileUtils.deleteFile(subDirPath);
            return true;
        }
        return false;
    }
}
