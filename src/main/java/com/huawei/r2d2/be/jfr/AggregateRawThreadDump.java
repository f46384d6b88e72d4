/*
 * Keeps the text and start time of each jdk.ThreadDump event in arrival order. send pushes only
 * the list of dump times. saveToFile appends each dump's UTF-8 bytes to a content file and writes
 * an index line "startTime,offset,length" that locates it. readDataFromFile restores only the time
 * list from the stored data.
 */
package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.jfr.util.RecordParserUtils;
import com.huawei.r2d2.be.jfr.util.ThreadDumpPersistentUtil;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEvents;
import com.huawei.r2d2.be.server.websocket.event.RecordType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AggregateRawThreadDump extends Aggregate<RawThreadDump> {

    /**
     * 索引文件的内容起始位置，文件内容[索引起始位置,索引到末尾]
     */
    private long indexStart = 0;

    /**
     * Start times in arrival order; the setter and readDataFromFile both replace the whole list.
     */
    @Setter
    private List<Long> timeList = new ArrayList<>(500);

    /**
     * 原始的线程堆栈
     */
    private final List<RawThreadDump> threadDumps = new ArrayList<>(500);

    public AggregateRawThreadDump(String recordingId) {
        super(recordingId);
        addAggregate("jdk.ThreadDump", RawThreadDump::new, this::handleRawThreadDump);
    }

    @Override
    public JvmRecordEventType type() {
        return JvmRecordEventType.THREAD_DUMP;
    }

    @Override
    public RecordType recordType() {
        return RecordType.THREAD_DUMP;
    }

    @Override
    Collection<RawThreadDump> collection() {
        return threadDumps;
    }

    @Override
    void send(Consumer<Object> consumer) {
        // Only the times are sent; dump contents stay in memory for saving.
        JvmRecordEvents<Collection<Long>> jvmRecordEvents = JvmRecordEvents.instance(type(), timeList);
        consumer.accept(jvmRecordEvents);
    }

    @Override
    boolean readDataFromFile() {
        String path = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name();
        ThreadDumpPersistentUtil threadDumpPersistentUtil = new ThreadDumpPersistentUtil(path, false);
        // An empty result means nothing is stored, so the method returns false and timeList is
        // left unchanged.
        List<Long> result = threadDumpPersistentUtil.get();
        if (result.isEmpty()) {
            return false;
        }
        timeList = result;
        return true;
    }

    private void handleRawThreadDump(RawThreadDump rawThreadDump) {
        // Both lists are appended together, so until timeList is replaced, position i in each list
        // refers to the same dump.
        timeList.add(rawThreadDump.getStartTime());
        threadDumps.add(rawThreadDump);
    }

    @Override
    public void saveToFile() {
        String dirPath = RecordParserUtils.getJFRDirectory() + recordingId + File.separator + recordType().name();
        ThreadDumpPersistentUtil fileIOUtil = new ThreadDumpPersistentUtil(dirPath, true);
        try {
            for (RawThreadDump rawThreadDump : threadDumps) {
                // The byte length, not the character count, is recorded, because offsets in the
                // index are byte positions in the content file.
                byte[] contentBytes = rawThreadDump.getContent().getBytes(StandardCharsets.UTF_8);
                // 添加索引的内容，将其进行持久化
                String indexStr = rawThreadDump.getStartTime() + "," + indexStart + "," + contentBytes.length + System.lineSeparator();
                byte[] indexBytes = indexStr.getBytes(StandardCharsets.UTF_8);
                fileIOUtil.saveContent(contentBytes);
                // Advancing after each write turns 100-byte and 40-byte dumps into index lines
                // "t1,0,100" and "t2,100,40". The field is never reset, so a second save continues
                // from the last offset.
                indexStart += contentBytes.length;
                fileIOUtil.saveIndex(indexBytes);
            }
        } finally {
            // The channel is closed even if a write fails.
            fileIOUtil.closeChannel();
        }
    }

}
