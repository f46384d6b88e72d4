package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.thread.Monitor2ThreadsDto;
import com.huawei.r2d2.be.server.dto.thread.MonitorRequestParam;
import com.huawei.r2d2.be.server.dto.thread.StackRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadDumpSaveParams;
import com.huawei.r2d2.be.server.dto.thread.ThreadGeneral;
import com.huawei.r2d2.be.server.dto.thread.ThreadRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadsResourceCollection;
import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Thread Dump Manage Service
 *
 */
public interface ThreadDumpManageService {
    /**
     * Add thread dump
     *
     * @param threadDump threadDump
     * @return String
     */
    String addThreadDump(RawThreadDump threadDump);

    /**
     * Clear thread dump
     *
     * @param userId    请求用户
     * @param jvmId 请求jvmId
     */
    void clearThreadDump(String userId, String jvmId);

    /**
     * Clean up recording
     *
     * @param deletedUserId 被删除用户
     */
    void cleanUpRecording(String deletedUserId);

    /**
     * Count saved thread dump by user
     *
     * @param userId 请求用户
     * @return User saved threaddump Recording count
     */
    int countThreadDumpRecordingByUser(String userId);

    /**
     * Find by recording id ref ThreadDumpRecording
     *
     * @param threadDumpId 请求recording id
     * @param userId 请求用户
     * @return ThreadDumpRecording
     */
    ThreadDumpRecording findByThreadDumpId(String threadDumpId, String userId);

    /**
     * Query recording list ref ThreadDumpRecordingList
     *
     * @param userId 请求用户
     * @return List<ThreadDumpRecording>
     */
    List<ThreadDumpRecording> queryThreadDumpRecordingList(String userId);

    /**
     * Query thread dump recording list ref ThreadDumpRecordingList
     *
     * @param userId 请求用户
     * @return List<ThreadDumpRecording>
     */
    List<ThreadDumpRecording> queryThreadDumpRecordingList(String userId, String ip);

    /**
     * Get thread dump list ref ThreadDumpRecordingList
     *
     * @param userId 请求用户
     * @param threadDumpId threadDumpId
     * @return Result：RawThreadDump
     */
    List<RawThreadDump> getThreadDumpList(String userId, String threadDumpId);

    /**
     * Save thread dump
     *
     * @param guardianId        guardianId
     * @param jvmId             jvmId
     * @param userId            请求用户
     * @param params params
     * @return Result: ThreadDumpRecording
     */
    Result<ThreadDumpRecording> saveThreadDump(String guardianId, String jvmId, String userId,
            ThreadDumpSaveParams params);

    /**
     * Upload thread recording
     *
     * @param multipartFile 文件
     * @return ThreadDumpRecording
     */
    ThreadDumpRecording uploadRecording(MultipartFile multipartFile);

    /**
     * Delete thread dump record
     *
     * @param threadDumpId 请求recordingId
     * @param user  user
     * @param hasPermission  hasPermission
     * @return Result：String
     */
    Result<String> deleteThreadDumpRecord(String threadDumpId, ThorUserDetails user, boolean hasPermission);

    /**
     * Download recording
     *
     * @param user  请求用户
     * @param threadDumpId 请求threadDumpId
     * @param response response
     */
    void downloadRecording(ThorUserDetails user, String threadDumpId, HttpServletResponse response);

    /**
     * Update thread record map: replace the JVM's profiling id
     *
     * @param jvmId jvmId
     */
    void updateThreadRecordMap(String jvmId);

    /**
     * Clear Thread record map
     *
     * @param jvmId jvmId
     */
    void clearThreadRecordMap(String jvmId);

    /**
     * Get thread dump general
     *
     * @param threadDumpId 请求threadDumpId
     * @param jvmId jvmId
     * @param userId 请求用户
     * @return Result：ThreadGeneral
     */
    Result<ThreadGeneral> getThreadDumpGeneral(String threadDumpId, String jvmId, String userId);

    /**
     * Query thread list by status
     *
     * @param threadDumpId 请求threadDumpId
     * @param jvmId jvmId
     * @param userId 请求用户
     * @param pageParam pageParam
     * @return Result：Thread
     */
    ThreadsResourceCollection<ThreadInfoDto> queryThreadListByStatus(String threadDumpId, String jvmId,
            String userId, ThreadRequestParam pageParam);

    /**
     * Get thread stack
     *
     * @param jvmId jvmId
     * @param threadDumpId 请求threadDumpId
     * @param tid 请求tid
     * @param userId 请求用户
     * @return Result: String
     */
    Result<String> getThreadStack(String jvmId, String threadDumpId, String tid, String userId);

    /**
     * Get thread suggestions
     *
     * @param startTime startTime
     * @param userId 请求用户
     * @param threadDumpId 请求threadDumpId
     * @return Result: SuggestionDetail
     */
    Result<List<SuggestionDetail>> getThreadSuggestions(String startTime, String userId, String threadDumpId);

    /**
     * 获取线程栈聚合数据
     *
     * @param threadDumpId recording id
     * @param jvmId        jvmId
     * @param userId       请求用户
     * @param pageParam    param
     * @return Result: StackInfoDto
     */
    ResourceCollection<StackInfoDto> getThreadsGroupByStack(String threadDumpId, String jvmId,
            String userId, StackRequestParam pageParam);

    /**
     * 获取两两线程锁关联关系
     *
     * @param threadDumpId recording id
     * @param jvmId        jvmId
     * @param userId       请求用户
     * @param pageParam    param
     * @return Result：List[Map[Object]]
     */
    ResourceCollection<Monitor2ThreadsDto> getMonitor2Threads(String threadDumpId, String jvmId,
            String userId, MonitorRequestParam pageParam);
}
