/*
 * Serves GC log recordings over REST under /api/gcLog: listing, fetching, uploading, downloading
 * and deleting recordings, plus read-only analysis views of one recording. Reads and analysis go
 * to GcLogService, while upload, download and delete go to GcLogManageService. Listing and delete
 * first consult PermissionSettingService with the GC_LOG_RECORDING resource name, and download and
 * delete also pass the current principal from SecurityContextHolderWrapper. Analysis endpoints
 * take only the record id and pass null for the service's first two arguments. Phase endpoints
 * validate the phase segment before any service call.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogMemoryDto;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogEventStatistic;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseParallelDto;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseSerialDto;
import com.huawei.r2d2.be.gc.dto.PauseInterval;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.profiling.suggest.SuggestionDetail;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.dto.request.IpParamCheck;
import com.huawei.r2d2.be.server.dto.request.UserCheck;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.GcLogManageService;
import com.huawei.r2d2.be.server.service.GcLogService;
import com.huawei.r2d2.be.server.service.PermissionSettingService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/gcLog")
public class GcLogRestApi {
    /**
     * Reads recordings and computes every analysis view, keyed by record id.
     */
    @Autowired private GcLogService gcLogService;

    /**
     * Owns the file side: storing uploads, streaming downloads and deleting records.
     */
    @Autowired private GcLogManageService gcLogManageService;

    /**
     * Maps a requested user id to the permitted one and answers resource permission checks for
     * delete.
     */
    @Autowired private PermissionSettingService permissionSettingService;

    @PostMapping("/query")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public Result<List<GcLogRecording>> queryGcLogList(@RequestBody UserCheck userCheck) {
        // The body's user id is never used as-is: permittedUserId resolves it under the
        // GC_LOG_RECORDING resource name, and only that resolved value reaches the query.
        List<GcLogRecording> gcLogRecordings = gcLogService.queryGcLogList(
            permissionSettingService.permittedUserId(ResourceNameEnum.GC_LOG_RECORDING.getName(),
                userCheck.getUserId()));
        return Result.success(gcLogRecordings);
    }

    /**
     * Shares its Java name with the method above, but Spring routes by path, so /query/ip always
     * receives an IpParamCheck body.
     */
    @PostMapping("/query/ip")
    @Secured({"ROLE_ADMIN", "ROLE_USER"})
    public Result<List<GcLogRecording>> queryGcLogList(@RequestBody IpParamCheck ipParamCheck) {
        // Same permitted-user resolution as /query, with the body's ip passed as an extra filter.
        List<GcLogRecording> gcLogRecordings = gcLogService.queryGcLogList(
            permissionSettingService.permittedUserId(ResourceNameEnum.GC_LOG_RECORDING.getName(),
                ipParamCheck.getUserId()),
            ipParamCheck.getIp());
        return Result.success(gcLogRecordings);
    }

    /**
     * 通过ID查询GC日志记录
     *
     * @param gcLogId String
     * @return GC日志记录
     */
    @GetMapping("/{gcLogId}")
    public Result<GcLogRecording> getGcLogRecording(@PathVariable("gcLogId") String gcLogId) {
        // The path id goes straight to the service, and the recording it returns is wrapped in a
        // success Result.
        GcLogRecording gcLogRecording = gcLogService.getSaveGcLogRecording(gcLogId);
        return Result.success(gcLogRecording);
    }

    /**
     * 上传GC日志文件
     *
     * @param multipartFile MultipartFile gclog文件
     * @return GcLog
     */
    @PostMapping("/actions/upload")
    @AuditLog(value = AuditOperations.GC_LOG_UPLOAD, expression = "${@return.id}")
    public GcLogRecording uploadGcLog(@RequestParam("file") MultipartFile multipartFile) {
        // Returns the bare recording rather than a Result, because the audit expression
        // ${@return.id} reads the id from this return value; changing the return type would break
        // that expression.
        return gcLogManageService.uploadRecording(multipartFile);
    }

    /**
     * 下载指定 ID 的GC日志文件
     *
     * @param gcLogId GC日志文件 ID
     * @param response 下载响应
     */
    @PostMapping("/actions/download/{gcLogId}")
    @AuditLog(value = AuditOperations.GC_LOG_DOWNLOAD, expression = "${gcLogId}")
    public void downloadGcLog(@PathVariable String gcLogId, HttpServletResponse response) {
        // The caller is taken from the security context, not the request. The service writes the
        // file into the servlet response, which is why this method returns nothing.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        gcLogManageService.downloadRecording(user, gcLogId, response);
    }

    /**
     * 删除指定的GC日志记录
     *
     * @param gcLogId GC日志文件id
     * @return 删除结果
     */
    @DeleteMapping("/{gcLogId}")
    @AuditLog(value = AuditOperations.GC_LOG_DELETE, expression = "${gcLogId}")
    public Result<String> deleteGcLog(@PathVariable String gcLogId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The permission check runs before the service call, and its result is passed in alongside
        // the id and user; the service builds the returned Result itself.
        return gcLogManageService.deleteGcLogRecord(gcLogId, user,
            permissionSettingService.checkResourcePermission(ResourceNameEnum.GC_LOG_RECORDING.getName()));
    }

    /**
     * 获取停顿间隔
     *
     * @param gcLogId String
     * @return 返回停顿间隔
     */
    @GetMapping("/{gcLogId}/pauseinterval")
    public Result<List<PauseInterval>> getPauseInterval(@PathVariable("gcLogId") String gcLogId) {
        // Both leading arguments are null, so the record id is the only selector this endpoint
        // supplies.
        return Result.success(gcLogService.getPauseInterval(null, null, gcLogId));
    }

    /**
     * 线性信息
     *
     * @param gcLogId String
     * @return 返回线性信息
     */
    @GetMapping("/{gcLogId}/linearity")
    public Result<List<LinearityInfo>> getLinearity(@PathVariable("gcLogId") String gcLogId) {
        return Result.success(gcLogService.getLinearity(null, null, gcLogId));
    }

    /**
     * GC指标
     *
     * @param gcLogId String
     * @return 返回GC指标
     */
    @GetMapping("/{gcLogId}/metrics")
    public Result<SysMetrics> getMetrics(@PathVariable("gcLogId") String gcLogId) {
        return Result.success(gcLogService.getMetrics(null, null, gcLogId));
    }

    /**
     * 垃圾收集器
     *
     * @param gcLogId String
     * @return 返回垃圾收集器，未知时为G1
     */
    @GetMapping("/{gcLogId}/garbageName")
    public Result<String> getGarbageName(@PathVariable("gcLogId") String gcLogId) {
        // Reuses the metrics computation and keeps only the collector name.
        String garbageName = gcLogService.getMetrics(null, null, gcLogId).getGarbageName();
        // Falls back to G1 when the name is null: metrics without a collector name yield "G1",
        // while any non-null name is returned unchanged.
        return Result.success(Objects.isNull(garbageName) ? GarbageEnum.G1.name() : garbageName);
    }

    /**
     * 垃圾收集原因
     *
     * @param gcLogId String
     * @return 返回垃圾收集原因
     */
    @GetMapping("/{gcLogId}/gccauses")
    public Result<List<GCCause>> getGcCauses(@PathVariable("gcLogId") String gcLogId) {
        return Result.success(gcLogService.getGcCauses(null, null, gcLogId));
    }

    /**
     * 优化意见
     *
     * @param gcLogId String
     * @param language 请求语言
     * @return 返回优化意见
     */
    @GetMapping("/{gcLogId}/suggestions")
    public Result<Collection<SuggestionDetail>> getGcSuggestions(@PathVariable("gcLogId") String gcLogId,
            @RequestHeader("accept-language") String language) {
        // The accept-language header is required here; Spring rejects a request without it before
        // this method runs. The raw header value is handed to the service to choose the suggestion
        // language.
        return Result.success(gcLogService.getSuggestions(gcLogId, language));
    }

    /**
     * 垃圾收集阶段信息
     *
     * @param gcLogId String
     * @return 返回垃圾收集阶段信息
     */
    @GetMapping("/{gcLogId}/phasestatistic")
    public Result<Map<String, GcLogEventStatistic>> getPhaseStatistic(@PathVariable("gcLogId") String gcLogId) {
        // Result is keyed by a String name; the key meaning is defined by the service.
        return Result.success(gcLogService.getPhaseStatistic(null, null, gcLogId));
    }

    /**
     * 获取垃圾收集暂停信息
     *
     * @param gcLogId String
     * @return 返回垃圾收集暂停信息
     */
    @GetMapping("/{gcLogId}/gcpause")
    public Result<List<GCLogPause>> getGcPause(@PathVariable("gcLogId") String gcLogId) {
        // Same null-null-id call pattern as the other analysis views.
        return Result.success(gcLogService.getGcPause(null, null, gcLogId));
    }

    /**
     * 获取内存信息
     *
     * @param gcLogId String
     * @return 返回内存信息
     */
    @GetMapping("/{gcLogId}/memory")
    public Result<GCLogMemoryDto> getMemory(@PathVariable("gcLogId") String gcLogId) {
        // Returns a single memory DTO rather than a list.
        return Result.success(gcLogService.getMemory(null, null, gcLogId));
    }

    /**
     * 阶段串行
     *
     * @param gcLogId string
     * @param phase string
     * @return 返回阶段串行信息
     */
    @GetMapping("/{gcLogId}/phase/{phase}/serial")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseSerial(@PathVariable("gcLogId") String gcLogId,
        @PathVariable("phase") String phase) {
        // An invalid phase throws ThorException with BAD_REQUEST and GC_LOG_PHASE_ERROR, so the
        // service never sees an unchecked phase string.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        return Result.success(gcLogService.getPhaseSerial(null, null, gcLogId, phase));
    }

    /**
     * 阶段并行
     *
     * @param gcLogId string
     * @param phase string
     * @return 返回阶段并行信息
     */
    @GetMapping("/{gcLogId}/phase/{phase}/parallel")
    public Result<Map<String, GcLogPhaseParallelDto>> getPhaseParallel(@PathVariable("gcLogId") String gcLogId,
        @PathVariable("phase") String phase) {
        // Same phase gate as the serial endpoint; the service returns parallel-phase DTOs keyed by
        // String.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        return Result.success(gcLogService.getPhaseParallel(null, null, gcLogId, phase));
    }

    /**
     * young 信息
     *
     * @param gcLogId string
     * @param phase string
     * @return 返回young信息
     */
    @GetMapping("/{gcLogId}/phase/{phase}/young")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseYoung(@PathVariable("gcLogId") String gcLogId,
        @PathVariable("phase") String phase) {
        // Same phase gate. The young view reuses the serial DTO type for its map values.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        return Result.success(gcLogService.getPhaseYoung(null, null, gcLogId, phase));
    }

    /**
     * old 信息
     *
     * @param gcLogId string
     * @param phase string
     * @return 返回old信息
     */
    @GetMapping("/{gcLogId}/phase/{phase}/old")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseOld(@PathVariable("gcLogId") String gcLogId,
        @PathVariable("phase") String phase) {
        // Same phase gate and the same serial DTO type as the young view, but the data comes from
        // the service's old-generation method.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        return Result.success(gcLogService.getPhaseOld(null, null, gcLogId, phase));
    }
}
