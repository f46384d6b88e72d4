/*
 * Routes GC-log analysis requests scoped to a guardian. These cover starting a pre-check, stopping
 * a parse, saving a parse result, and reading chart data such as pauses, linearity, metrics,
 * causes, phase statistics and memory. Each endpoint first calls AuthorizationUtil for the
 * guardian and only then calls a service: the three POST endpoints use the update check and every
 * GET uses the read check. Writes go through GcLogManageService and reads through GcLogService,
 * and the save path also reads a per-user limit from Settings. The four phase endpoints reject any
 * phase that Validator does not accept with a 400 ThorException.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.gc.dto.GCCause;
import com.huawei.r2d2.be.gc.dto.GCLogMemoryDto;
import com.huawei.r2d2.be.gc.dto.GCLogPause;
import com.huawei.r2d2.be.gc.dto.GcLogEventStatistic;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseParallelDto;
import com.huawei.r2d2.be.gc.dto.GcLogPhaseSerialDto;
import com.huawei.r2d2.be.gc.dto.PauseInterval;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.LinearityInfo;
import com.huawei.r2d2.be.server.auth.AuthorizationUtil;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.dto.gc.GcLogSaveParams;
import com.huawei.r2d2.be.server.entity.GcLogRecording;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.GcLogManageService;
import com.huawei.r2d2.be.server.service.GcLogService;
import com.huawei.r2d2.be.server.service.Settings;

import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GcLogParseRestApi
 *
 */
@RestController
@RequestMapping("/api/guardians")
@Slf4j
public class GcLogParseRestApi {
    /**
     * Answers every read endpoint. On save, it also resolves the recording and counts the user's
     * saved logs.
     */
    @Autowired
    private GcLogService gcLogService;

    /**
     * Performs the state-changing work: starting the pre-check, stopping a parse, and saving.
     */
    @Autowired
    private GcLogManageService gcLogManageService;

    /**
     * Source of the MAX_GC_LOG_COUNT limit enforced in saveGcLogResult.
     */
    @Autowired
    private Settings settings;

    /**
     * Called at the top of each endpoint with the guardian id taken from the path.
     */
    @Autowired
    private AuthorizationUtil authorizationUtil;

    /**
     * GC日志预检查
     *
     * @param guardianId 容器ID
     * @param lvmId lvmId
     * @return Result
     */
    @PostMapping("/{guardianId}/startGcPreCheck/{lvmId}")
    @AuditLog(value = AuditOperations.GC_LOG_PARSE_CHECK, expression = "${guardianId},${lvmId}")
    public Result<Void> startGcPreCheck(@PathVariable String guardianId, @PathVariable String lvmId) {
        // The update check runs before the service, so the pre-check starts only after it returns.
        authorizationUtil.guardianUpdatePermission(guardianId);
        // Both path ids pass through unchanged, and the service's Result is returned as is.
        return gcLogManageService.startGcPreCheck(guardianId, lvmId);
    }

    /**
     * 停止GC日志解析
     *
     * @param guardianId 容器ID
     * @param gcLogId gcLogId
     * @return Result
     */
    @PostMapping("/{guardianId}/stopGcLogParse/{gcLogId}")
    @AuditLog(value = AuditOperations.STOP_GC_LOG_PARSE, expression = "${guardianId},${gcLogId}")
    public Result<Void> stopGcLogParse(@PathVariable String guardianId, @PathVariable String gcLogId) {
        // The principal is read before the permission check; only its id is used.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        authorizationUtil.guardianUpdatePermission(guardianId);
        // The service receives the caller's id and gcLogId; guardianId serves only the permission
        // check.
        return gcLogManageService.stopGcLogParse(user.getId(), gcLogId);
    }

    /**
     * 保存GC日志分析记录
     *
     * @param params params
     * @param guardianId guardianId
     * @return GcLogRecording
     */
    @PostMapping("/{guardianId}/gcLogRecord")
    @AuditLog(value = AuditOperations.GC_LOG_SAVE, expression = "${guardianId},${params.gcLogId}")
    public Result<GcLogRecording> saveGcLogResult(@Validated @RequestBody GcLogSaveParams params,
        @PathVariable("guardianId") @Size(max = 48) String guardianId) {
        // The principal supplies the user id for the per-user count below.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        authorizationUtil.guardianUpdatePermission(guardianId);
        // The recording is resolved from gcLogId before the limit test, so this lookup runs even
        // for a request that is then rejected.
        GcLogRecording recording = gcLogService.getSaveGcLogRecording(params.getGcLogId());
        // 校验当前用户的已保存GC日志数量
        int count = gcLogService.countGcLogRecordingByUser(user.getId());
        // Rejects when the user already holds the configured maximum. With a limit of 10, a user
        // holding 9 may save a tenth, while a user holding 10 gets GC_LOG_REACH_LIMIT as a 400.
        if (count >= settings.getInt(SettingConfig.MAX_GC_LOG_COUNT)) {
            // Thrown rather than returned as a Result, so the response carries the BAD_REQUEST
            // status given here.
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_REACH_LIMIT);
        }
        // Saving is delegated with both the resolved recording and the original request params.
        return gcLogManageService.saveGcLog(recording, params);
    }

    /**
     * 获取gc pause interval
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return  gchart data
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/pauseinterval")
    public Result<List<PauseInterval>> getPauseInterval(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                    @PathVariable("jvmId") String jvmId,
                                    @PathVariable("logId") String logId) {
        // Read permission on the guardian is checked before any data is loaded, and the same order
        // holds in every GET endpoint below.
        authorizationUtil.guardianReadPermission(guardianId);
        // jvmId and logId reach the service without checks here, and its list is wrapped in a
        // success Result.
        return Result.success(gcLogService.getPauseInterval(guardianId, jvmId, logId));
    }

    /**
     * 获取gc 线性数据
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return  gchart data
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/linearity")
    public Result<List<LinearityInfo>> getLinearity(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                               @PathVariable("jvmId") String jvmId,
                                               @PathVariable("logId") String logId) {
        // Same guardian read check as the other chart endpoints.
        authorizationUtil.guardianReadPermission(guardianId);
        // Linearity points come from the service for the guardian, JVM and log triple.
        return Result.success(gcLogService.getLinearity(guardianId, jvmId, logId));
    }

    /**
     * 获取GC系统指标
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return SysMetrics
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/metrics")
    public Result<SysMetrics> getMetrics(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                         @PathVariable("jvmId") String jvmId,
                                         @PathVariable("logId") String logId) {
        // The read check precedes the metrics lookup.
        authorizationUtil.guardianReadPermission(guardianId);
        // The metrics object is returned whole; getGarbageName makes this same service call.
        return Result.success(gcLogService.getMetrics(guardianId, jvmId, logId));
    }

    /**
     * 获取 GC内存回收器名称
     * 
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return 相应字符串
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/garbageName")
    public Result<String> getGarbageName(@PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId) {
        // Same read check as getMetrics, since both end in the same service call.
        authorizationUtil.guardianReadPermission(guardianId);
        // Instead of a dedicated query, the full metrics are fetched and only the collector name
        // is kept.
        return Result.success(gcLogService.getMetrics(guardianId, jvmId, logId).getGarbageName());
    }

    /**
     * 获取 Gc原因
     * 
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return 相应列表
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/gccauses")
    public Result<List<GCCause>> getGcCauses(@PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId) {
        // Guardian read permission comes first, as in every GET endpoint.
        authorizationUtil.guardianReadPermission(guardianId);
        // The list of causes passes straight through from the service.
        return Result.success(gcLogService.getGcCauses(guardianId, jvmId, logId));
    }

    /**
     * 获取GC阶段统计数据
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return GcLogEventStatistic
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/phasestatistic")
    public Result<Map<String, GcLogEventStatistic>> getPhaseStatistic(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId) {
        // Checked before building the statistics map.
        authorizationUtil.guardianReadPermission(guardianId);
        // Statistics come back keyed by string, exactly as the service builds the map.
        return Result.success(gcLogService.getPhaseStatistic(guardianId, jvmId, logId));
    }

    /**
     * 获取Pause时间分布
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return gchart data
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/gcpause")
    public Result<List<GCLogPause>> getGcPause(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId) {
        // Read check before fetching pause data.
        authorizationUtil.guardianReadPermission(guardianId);
        // The pause list from the service is wrapped without changes.
        return Result.success(gcLogService.getGcPause(guardianId, jvmId, logId));
    }

    /**
     * 获取gc内存回收数据
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @return gchart data
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/memory")
    public Result<GCLogMemoryDto> getMemory(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId) {
        // Read check before fetching memory data.
        authorizationUtil.guardianReadPermission(guardianId);
        // The service's memory DTO is returned as a single object, not a list.
        return Result.success(gcLogService.getMemory(guardianId, jvmId, logId));
    }

    /**
     * 获取GC 串行数据
     * 
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @param phase phase
     * @return  GcLogPhaseSerialDto
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/phase/{phase}/serial")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseSerial(
        @PathVariable("guardianId") @Size(max = 48) String guardianId, @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId, @PathVariable("phase") String phase) {
        // Authorization runs before phase validation, so the phase is examined only once the
        // authorization call returns.
        authorizationUtil.guardianReadPermission(guardianId);
        // An unrecognised phase ends the request with a 400 GC_LOG_PHASE_ERROR before the service
        // sees it.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        // Serial data for the accepted phase, keyed by string.
        return Result.success(gcLogService.getPhaseSerial(guardianId, jvmId, logId, phase));
    }

    /**
     * 获取GC 并行数据
     * 
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @param phase phase
     * @return  GcLogPhaseParallelDto
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/phase/{phase}/parallel")
    public Result<Map<String, GcLogPhaseParallelDto>> getPhaseParallel(
        @PathVariable("guardianId") @Size(max = 48) String guardianId, @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId, @PathVariable("phase") String phase) {
        // Same authorize-then-validate order as the serial endpoint.
        authorizationUtil.guardianReadPermission(guardianId);
        // Uses the same phase guard and error code as the serial endpoint.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        // Parallel is the only phase variant with its own DTO type.
        return Result.success(gcLogService.getPhaseParallel(guardianId, jvmId, logId, phase));
    }

    /**
     * 获取GC young 数据
     * 
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @param phase phase
     * @return  GcLogPhaseSerialDto
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/phase/{phase}/young")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseYoung(
        @PathVariable("guardianId") @Size(max = 48) String guardianId, @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId, @PathVariable("phase") String phase) {
        // Read check first, as in the other phase endpoints.
        authorizationUtil.guardianReadPermission(guardianId);
        // The young endpoint accepts exactly the phases the other three accept.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        // Young data uses the serial DTO type, as the serial and old endpoints do.
        return Result.success(gcLogService.getPhaseYoung(guardianId, jvmId, logId, phase));
    }

    /**
     * 获取GC old 日志
     *
     * @param guardianId guardianId
     * @param jvmId jvmId
     * @param logId logId
     * @param phase phase
     * @return  GcLogPhaseSerialDto
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/gclog/{logId}/phase/{phase}/old")
    public Result<Map<String, GcLogPhaseSerialDto>> getPhaseOld(
        @PathVariable("guardianId") @Size(max = 48) String guardianId, @PathVariable("jvmId") String jvmId,
        @PathVariable("logId") String logId, @PathVariable("phase") String phase) {
        // Read check first, as in the other phase endpoints.
        authorizationUtil.guardianReadPermission(guardianId);
        // The same validator guards the old endpoint, so a phase rejected elsewhere is rejected
        // here too.
        if (!Validator.isValidGCLogPhase(phase)) {
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.GC_LOG_PHASE_ERROR);
        }
        // Old-generation data for the validated phase, again keyed by string.
        return Result.success(gcLogService.getPhaseOld(guardianId, jvmId, logId, phase));
    }
}
