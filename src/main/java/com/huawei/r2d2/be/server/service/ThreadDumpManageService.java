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
     * @param rawThreadDump rawThreadDump
     * @return String
     */
    String addThreadDump(RawThreadDump rawThreadDump);

    /**
     * Clear thread dump
     *
     * @param userName    请求用户
     * @param threadDumpId 请求threadDumpId
     */
    void clearThreadDump(String userName, String threadDumpId);

    /**
     * Clean up recording
     *
     * @param userName 请求用户
     */
    void cleanUpRecording(String userName);

    /**
     * Count saved thread dump by user
     *
     * @param userName 请求用户
     * @return User saved threaddump Recording count
     */
    int countThreadDumpRecordingByUser(String userName);

    /**
     * Find by recording id ref ThreadDumpRecording
     *
     * @param userName 请求用户
     * @param threadDumpId 请求recording id
     * @return ThreadDumpRecording
     */
    ThreadDumpRecording findByThreadDumpId(String userName, String threadDumpId);

    /**
     * Query recording list ref ThreadDumpRecordingList
     *
     * @param userName 请求用户
     * @return List<ThreadDumpRecording>
     */
    List<ThreadDumpRecording> queryThreadDumpRecordingList(String userName);

    /**
     * Query thread dump recording list ref ThreadDumpRecordingList
     *
     * @param userName 请求用户
     * @return List<ThreadDumpRecording>
     */
    List<ThreadDumpRecording> queryThreadDumpRecordingList(String userName, String type);

    /**
     * Get thread dump list ref ThreadDumpRecordingList
     *
     * @param userName 请求用户
     * @param threadDumpId threadDumpId
     * @return Result：RawThreadDump
     */
    List<RawThreadDump> getThreadDumpList(String userName, String threadDumpId);

    /**
     * Save thread dump
     *
     * @param userName          请求用户
     * @param threadDumpId      threadDumpId
     * @param token             token
     * @param saveParams saveParams
     * @return Result: ThreadDumpRecording
     */
    Result<ThreadDumpRecording> saveThreadDump(String userName, String threadDumpId, String token,
            ThreadDumpSaveParams saveParams);

    /**
     * Upload thread recording
     *
     * @param file 文件
     * @return ThreadDumpRecording
     */
    ThreadDumpRecording uploadRecording(MultipartFile file);

    /**
     * Delete thread dump record
     *
     * @param threadDumpId 请求recordingId
     * @param userDetails  userDetails
     * @param exist  exist
     * @return Result：String
     */
    Result<String> deleteThreadDumpRecord(String threadDumpId, ThorUserDetails userDetails, boolean exist);

    /**
     * Download recording
     *
     * @param userDetails  请求用户
     * @param threadDumpId 请求threadDumpId
     * @param response response
     */
    void downloadRecording(ThorUserDetails userDetails, String threadDumpId, HttpServletResponse response);

    /**
     * 根据文件夹具体路径递归修改所有文件的创建时间
     *
     * @param userName 请求用户
     */
    void updateThreadRecordMap(String userName);

    /**
     * Clear Thread record map
     *
     * @param dataFileDir dataFileDir
     */
    void clearThreadRecordMap(String dataFileDir);

    /**
     * Get thread dump general
     *
     * @param token token
     * @param userName 请求用户
     * @param threadDumpId 请求threadDumpId
     * @return Result：ThreadGeneral
     */
    Result<ThreadGeneral> getThreadDumpGeneral(String token, String userName, String threadDumpId);

    /**
     * Query thread list by status
     *
     * @param userName 请求用户
     * @param threadDumpId 请求threadDumpId
     * @param status status
     * @param request request
     * @return Result：Thread
     */
    ThreadsResourceCollection<ThreadInfoDto> queryThreadListByStatus(String userName, String threadDumpId,
            String status, ThreadRequestParam request);

    /**
     * Get thread stack
     *
     * @param token token
     * @param userName 请求用户
     * @param threadName 请求threadName
     * @param threadDumpId 请求threadDumpId
     * @return Result: String
     */
    Result<String> getThreadStack(String token, String userName, String threadName, String threadDumpId);

    /**
     * Get thread suggestions
     *
     * @param token token
     * @param userName 请求用户
     * @param threadDumpId 请求threadDumpId
     * @return Result: SuggestionDetail
     */
    Result<List<SuggestionDetail>> getThreadSuggestions(String token, String userName, String threadDumpId);

    /**
     * 获取线程栈聚合数据
     *
     * @param userName     请求用户
     * @param threadDumpId recording id
     * @param token        token
     * @param param        param
     * @return Result: StackInfoDto
     */
    ResourceCollection<StackInfoDto> getThreadsGroupByStack(String userName, String threadDumpId,
            String token, StackRequestParam param);

    /**
     * 获取两两线程锁关联关系
     *
     * @param userName     请求用户
     * @param threadDumpId recording id
     * @param token        token
     * @param param        param
     * @return Result：List[Map[Object]]
     */
    ResourceCollection<Monitor2ThreadsDto> getMonitor2Threads(String userName, String threadDumpId,
            String token, MonitorRequestParam param);
}
