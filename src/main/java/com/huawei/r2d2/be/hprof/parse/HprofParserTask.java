/*
 * Runs one heap-file parse in the background and keeps running tasks in a static map by record id,
 * so another caller can find a task and stop it. run() deletes leftover files in the directory and
 * marks the record as parsing. It then parses the file named after the record id and marks the
 * record completed unless a stop was requested meanwhile. On an IOException it deletes the record
 * (unless stopping) and clears leftovers again. The entry added by putCache is removed whenever
 * run() leaves its try block.
 */
package com.huawei.r2d2.be.hprof.parse;

import com.huawei.r2d2.be.hprof.entity.HeapState;
import com.huawei.r2d2.be.hprof.listener.HprofParserListener;
import com.huawei.r2d2.be.server.entity.HeapRecording;
import com.huawei.r2d2.be.server.repository.HeapRecordRepository;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 异步解析堆文件任务
 */
@Slf4j
public class HprofParserTask implements Runnable {
    /**
     * Keyed by record id; a later putCache for the same id replaces the earlier task.
     */
    private static final ConcurrentHashMap<String, HprofParserTask> TASK_MAP = new ConcurrentHashMap<>();

    private String recordId;
    private String dirPath;
    /**
     * Volatile because stop() is called from a different thread than run(). run() checks it before
     * starting and again after parsing to decide whether the record may still be changed.
     */
    private volatile boolean isStopping;
    private HeapRecordRepository repository;
    private HprofParserListener listener;

    /**
     * 构造函数
     *
     * @param recordId 堆文件id
     * @param dirPath 堆文件路径
     * @param repository JPA接口类
     */
    public HprofParserTask(String recordId, String dirPath, HeapRecordRepository repository) {
        this.recordId = recordId;
        this.dirPath = dirPath;
        this.repository = repository;
        this.isStopping = false;
        this.listener = HprofParserListener.getInstance();
    }

    public void putCache() {
        TASK_MAP.put(this.recordId, this);
    }

    /**
     * 停止解析
     *
     */
    public void stop() {
        isStopping = true;
        this.listener.stop();
    }

    /**
     * 根据堆文件id获取任务对象
     *
     * @param recordId 堆文件id
     * @return 任务对象
     */
    public static HprofParserTask getTask(String recordId) {
        return TASK_MAP.get(recordId);
    }

    @Override
    public void run() {
        if (isStopping) {
            // 立即停止
            return;
        }
        // The record is loaded once. When it is absent, every state update and the delete are
        // skipped, but parsing still runs.
        Optional<HeapRecording> optional = repository.findById(recordId);
        try {
            // 清理上一次堆文件解析残留的文件
            cleanUpParserFile();
            optional.ifPresent(record -> {
                // 重置堆记录状态
                record.setState(HeapState.PARSING);
                repository.save(record);
            });
            // The heap file is expected at dirPath/recordId, the only entry that cleanUpParserFile
            // keeps.
            HprofParser parser = HprofParser.getInstance(listener, dirPath + File.separator + recordId, dirPath, true, 8);
            // 开始解析
            parser.readHprof();
            if (!isStopping) {
                optional.ifPresent(record -> {
                    // 重置堆记录状态
                    record.setState(HeapState.PARSE_COMPLETED);
                    repository.save(record);
                });
            }
        } catch (IOException e) {
            log.error("parse heap file failed, recordId:{}", recordId);
            if (!isStopping) {
                optional.ifPresent(record -> repository.delete(record));
            }
            // 清理残留文件
            cleanUpParserFile();
        } finally {
            // 清理缓存
            TASK_MAP.remove(recordId);
        }
    }

    /**
     * 清理残留的文件
     */
    private void cleanUpParserFile() {
        File directory = new File(dirPath);
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // Only a regular file named exactly as the record id survives. Every other entry,
            // including subdirectories, is passed to FileUtils.deleteFile.
            if (file.isFile() && file.getName().equals(recordId)) {
                continue;
            }
            FileUtils.deleteFile(file);
        }
    }
}
