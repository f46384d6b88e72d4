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
     * @param userDetails  用户
     * @param heapDumpConfig heap dump
     * @param heapDumpSessionListener listener
     */
    void dumpHeap(ThorUserDetails userDetails, HeapDumpConfig heapDumpConfig,
                  HeapDumpSessionListener heapDumpSessionListener);

    /**
     * 停止heap dump
     *
     * @param physicalId 物理机id
     * @param jvmId      jvm id
     * @param userId     user id
     * @return result
     */
    Result<?> stopHeapDump(String physicalId, String jvmId, String userId);

    /**
     * 停止heap dump
     *
     * @param physicalId 物理机id
     * @param jvmId      jvm id
     * @param userId     user id
     */
    void stopHeapDumpByUser(String physicalId, String jvmId, String userId);

    /**
     * Works on the guardian's bin directory together with the given recordings. It returns
     * nothing, so callers get no count or status back.
     */
    void clearHeapDumpDirectory(String guardianBinDir, List<HeapRecording> recordings);

    /**
     * 清理recording
     *
     * @param id id
     */
    void cleanUpRecording(String id);

}
