/*
 * Serves read-only views of one parsed thread dump: general JVM information, a paged thread list,
 * a single thread's stack, tuning suggestions, and threads grouped by a shared stack or by the
 * monitor they wait on. Each handler takes the current principal from SecurityContextHolderWrapper
 * and passes its id to ThreadDumpManageService together with the path identifiers, so every lookup
 * is made for a specific user. The three POST handlers run ComposeUtil.validateParam on their
 * paging body before calling the service.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.thread.Monitor2ThreadsDto;
import com.huawei.r2d2.be.server.dto.thread.MonitorRequestParam;
import com.huawei.r2d2.be.server.dto.thread.StackRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadGeneral;
import com.huawei.r2d2.be.server.dto.thread.ThreadRequestParam;
import com.huawei.r2d2.be.server.dto.thread.ThreadsResourceCollection;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;
import com.huawei.r2d2.be.server.util.ComposeUtil;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 线程转储管理 api
 */
@RestController
@RequestMapping("/api/threadDump")
public class ThreadDumpParseRestApi {
    /**
     * The only collaborator; all lookup, grouping and paging is delegated to it.
     */
    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    /**
     * 按请求参数查询JVM相关基础信息
     * @param jvmId jvmId
     * @param threadDumpId threadDumpId
     *
     * @return ResultThreadGeneral 响应报文
     */
    @GetMapping("/{threadDumpId}/jvms/{jvmId}/general")
    public Result<ThreadGeneral> queryThreadDumpGeneral(@PathVariable String jvmId,
        @PathVariable String threadDumpId) {
        // Path variables bind by name, so listing jvmId first in the signature does not matter;
        // the service call below takes threadDumpId first.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        return threadDumpManageService.getThreadDumpGeneral(threadDumpId, jvmId, user.getId());
    }

    /**
     * 按请求参数查询线程列表
     *
     * @param threadDumpId threadDumpId
     * @param jvmId jvmId
     * @param pageParam 查询参数
     * @return ThreadsResourceCollection 列表
     */
    @PostMapping("/{threadDumpId}/jvms/{jvmId}/threads")
    public ThreadsResourceCollection<ThreadInfoDto> queryThreadListByStatus(@PathVariable String threadDumpId,
        @PathVariable String jvmId, @RequestBody ThreadRequestParam pageParam) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The body goes through ComposeUtil.validateParam before the service is called; the stack
        // and monitor handlers take the same step.
        ComposeUtil.validateParam(pageParam);
        return threadDumpManageService.queryThreadListByStatus(threadDumpId, jvmId, user.getId(), pageParam);
    }

    /**
     * 查询线程堆栈
     * @param jvmId jvmId
     * @param threadDumpId threadDumpId
     * @param tid tid
     * @return Result<String> 线程堆栈
     */
    @GetMapping("/{threadDumpId}/jvms/{jvmId}/stack/{tid}")
    public Result<String> queryThreadStack(@PathVariable String jvmId,
        @PathVariable String threadDumpId, @PathVariable String tid) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Unlike getThreadDumpGeneral, this service method takes jvmId before threadDumpId, and
        // tid is passed on as the raw path string.
        return threadDumpManageService.getThreadStack(jvmId, threadDumpId, tid, user.getId());
    }

    /**
     * 查询线程总览建议
     *
     * @param startTime 开始时间
     * @param threadDumpId threadDumpId
     * @return SuggestionDetail
     */
    @GetMapping("/{startTime}/{threadDumpId}/suggestions")
    public Result<List<SuggestionDetail>> queryThreadSuggestions(@PathVariable String startTime,
        @PathVariable String threadDumpId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Suggestions are keyed by startTime and threadDumpId rather than by JVM, and the service
        // takes its arguments in the order startTime, user id, threadDumpId.
        return threadDumpManageService.getThreadSuggestions(startTime, user.getId(), threadDumpId);
    }

    /**
     * 查询线程概要，一个stack有多个线程组成
     * @param threadDumpId threadDumpId
     * @param jvmId jvmId
     * @param pageParam pageParam
     * @return ResourceCollection 列表
     */
    @PostMapping("/{threadDumpId}/jvms/{jvmId}/stack")
    public ResourceCollection<StackInfoDto> queryThreadsGroupByStack(@PathVariable String threadDumpId,
        @PathVariable String jvmId, @RequestBody StackRequestParam pageParam) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        ComposeUtil.validateParam(pageParam);
        // Returns each stack together with the threads that share it, paged by StackRequestParam.
        return threadDumpManageService.getThreadsGroupByStack(threadDumpId, jvmId, user.getId(), pageParam);
    }

    /**
     * 查询线程概要，一个monitor有多个线程等待
     *
     * @param threadDumpId threadDumpId
     * @param jvmId jvmId
     * @param pageParam pageParam
     * @return ResourceCollection 列表
     */
    @PostMapping("/{threadDumpId}/jvms/{jvmId}/monitor")
    public ResourceCollection<Monitor2ThreadsDto> queryThreadsByMonitor(@PathVariable String threadDumpId,
        @PathVariable String jvmId, @RequestBody MonitorRequestParam pageParam) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        ComposeUtil.validateParam(pageParam);
        // Returns each monitor together with the threads waiting on it, paged by
        // MonitorRequestParam and scoped to the current user id like the other handlers.
        return threadDumpManageService.getMonitor2Threads(threadDumpId, jvmId, user.getId(), pageParam);
    }
}
