/*
 * Manages thread dump recordings as files: listing them by user or by user and IP, fetching one
 * record, uploading, downloading, deleting and returning the raw dump of each thread. The list
 * handlers pass the requested user id through PermissionSettingService for the
 * THREAD_DUMP_RECORDING resource before querying ThreadDumpManageService. The single-record,
 * download, delete and detail handlers use the principal from SecurityContextHolderWrapper
 * instead. Upload, download and delete are recorded through @AuditLog. This controller shares the
 * /api/threadDump prefix with ThreadDumpParseRestApi, so any new route must not clash with the
 * paths mapped there.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.request.IpParamCheck;
import com.huawei.r2d2.be.server.dto.request.UserCheck;
import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 线程转储管理 api
 */
@RestController
@RequestMapping("/api/threadDump")
public class ThreadDumpRestApi {
    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    /**
     * Supplies the user id a listing may use and the permission flag that is passed on when
     * deleting.
     */
    @Autowired
    private PermissionSettingService permissionSettingService;

    /**
     * 按请求参数查询文件列表
     * @param userCheck 用户参数
     * @return 文件列表
     */
    @PostMapping("/query")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public Result<List<ThreadDumpRecording>> queryThreadDumpList(@RequestBody UserCheck userCheck) {
        // The body's user id is never queried directly; the listing uses the id that
        // permittedUserId returns for the THREAD_DUMP_RECORDING resource.
        List<ThreadDumpRecording> recordingList = threadDumpManageService.queryThreadDumpRecordingList(
            permissionSettingService.permittedUserId(ResourceNameEnum.THREAD_DUMP_RECORDING.getName(),
                userCheck.getUserId()));
        return Result.success(recordingList);
    }

    /**
     * 按请求参数查询文件列表
     * @param ipParamCheck 用户及ip参数
     * @return 文件列表
     */
    @PostMapping("/query/ip")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public Result<List<ThreadDumpRecording>> queryThreadDumpList(@RequestBody IpParamCheck ipParamCheck) {
        // An overload of the /query handler, told apart only by its path; it resolves the user id
        // the same way and also passes the body's IP to the service.
        List<ThreadDumpRecording> recordingList =
            threadDumpManageService.queryThreadDumpRecordingList(
                permissionSettingService.permittedUserId(ResourceNameEnum.THREAD_DUMP_RECORDING.getName(),
                    ipParamCheck.getUserId()),
                ipParamCheck.getIp());
        return Result.success(recordingList);
    }

    /**
     * 按请求参数查询单个文件信息
     * @param threadDumpId threadDumpId
     * @return Result
     */
    @GetMapping("/{threadDumpId}")
    public Result<ThreadDumpRecording> getThreadDumpRecording(@PathVariable("threadDumpId")
        @Size(max = 48) String threadDumpId) {
        // Declares a 48-character limit on the id; the lookup uses the current principal's id
        // rather than any user id taken from the request.
        ThreadDumpRecording recording =
            threadDumpManageService.findByThreadDumpId(threadDumpId,
                SecurityContextHolderWrapper.getPrincipal().getId());
        return Result.success(recording);
    }

    /**
     * 上传文件
     * @param multipartFile 上传文件流
     * @return 上传文件信息
     */
    @PostMapping("/actions/upload")
    @AuditLog(value = AuditOperations.THREAD_DUMP_UPLOAD, expression = "${@return.id}")
    public ThreadDumpRecording uploadThreadDump(@RequestParam("file") MultipartFile multipartFile) {
        // The audit expression ${@return.id} refers to the id of the recording that this call
        // returns.
        return threadDumpManageService.uploadRecording(multipartFile);
    }

    /**
     * 按请求参数下载文件
     * @param threadDumpId threadDumpId
     * @param response response
     */
    @PostMapping("/actions/download/{threadDumpId}")
    @AuditLog(value = AuditOperations.THREAD_DUMP_DOWNLOAD, expression = "${threadDumpId}")
    public void downloadThreadDump(@PathVariable String threadDumpId, HttpServletResponse response) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The service writes the file into the servlet response itself, which is why this handler
        // returns nothing.
        threadDumpManageService.downloadRecording(user, threadDumpId, response);
    }

    /**
     * 删除线程转储文件
     * @param threadDumpId threadDumpId
     * @return Result
     */
    @DeleteMapping("/{threadDumpId}")
    @AuditLog(value = AuditOperations.THREAD_DUMP_DELETE, expression = "${threadDumpId}")
    public Result<String> deleteThreadDump(@PathVariable String threadDumpId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The flag from checkResourcePermission for the THREAD_DUMP_RECORDING resource is computed
        // here and handed to the service together with the principal.
        return threadDumpManageService.deleteThreadDumpRecord(threadDumpId, user,
            permissionSettingService.checkResourcePermission(ResourceNameEnum.THREAD_DUMP_RECORDING.getName()));
    }

    /**
     * 展示每个线程的堆栈
     * @param threadDumpId threadDumpId
     * @return Result<List<RawThreadDump>> 线程的堆栈
     */
    @PostMapping("/{threadDumpId}")
    public Result<List<RawThreadDump>> queryThreadDumpDetail(@PathVariable String threadDumpId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Shares the /{threadDumpId} path with getThreadDumpRecording and is told apart only by
        // POST versus GET; it returns the raw dump of every thread, looked up with the current
        // user's id.
        List<RawThreadDump> dumpList = threadDumpManageService.getThreadDumpList(user.getId(), threadDumpId);
        return Result.success(dumpList);
    }
}
