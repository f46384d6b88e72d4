package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.hprof.listener.HeapDumpSessionListener;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.HeapDumpConfig;
import com.huawei.r2d2.be.server.entity.HeapRecording;

import java.util.List;

/**
 * MemoryHeapDumpService相关操作，可以加入新缓存相关的逻辑
 *
 */

public interface HeapDumpManagementService {
    /**
     * heap to dump
     *
     * @param user  用户
     * @param config heap dump
     * @param wsListener listener
     */
    void dumpHeap(ThorUserDetails user, HeapDumpConfig config,
                  HeapDumpSessionListener wsListener);

    /**
     * 停止heap dump
     *
     * @param userId     user id
     * @param sid        heap recording id
     * @param guardianId guardian id
     * @return result
     */
    Result<?> stopHeapDump(String userId, String sid, String guardianId);

    /**
     * 停止heap dump
     *
     * @param userId     user id
     * @param jvmId      jvm id
     * @param guardianId guardian id
     */
    void stopHeapDumpByUser(String userId, String jvmId, String guardianId);

    /**
     * Clears the heap dump files of the given recordings for the given user. It returns
     * nothing, so callers get no count or status back.
     */
    void clearHeapDumpDirectory(String userId, List<HeapRecording> recordingList);

    /**
     * 清理recording
     *
     * @param deletedUserId deletedUserId
     */
    void cleanUpRecording(String deletedUserId);

}
