/*
 * Serves REST endpoints under /api/tools that read an SSH host fingerprint, rotate the working
 * key, change certificate warning days, and read or update cluster-wide limits for reports, heap
 * dumps, stack depth, GC logs and thread dumps. Each settings GET handler reads the current values
 * from Settings and pairs them with the SettingConfig defaults, so a caller sees both. Each
 * settings POST handler follows the same order: validate the input, reject the call if that
 * group's lock is already held, write through Settings while holding the lock, then release it in
 * finally. Every POST except fetch-fingerprint requires ROLE_ADMIN and carries an AuditLog
 * annotation whose expression names the request fields recorded.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.guardian.GuardianEnvInfo;
import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.dto.CertificateParams;
import com.huawei.r2d2.be.server.dto.Fingerprint;
import com.huawei.r2d2.be.server.dto.ReportSetting;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.dto.SshParams;
import com.huawei.r2d2.be.server.dto.Validator;
import com.huawei.r2d2.be.server.dto.gc.GcLogSetting;
import com.huawei.r2d2.be.server.dto.hprof.HeapSetting;
import com.huawei.r2d2.be.server.dto.hprof.StackSetting;
import com.huawei.r2d2.be.server.dto.thread.ThreadDumpSetting;
import com.huawei.r2d2.be.server.entity.CertificateSetting;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.CertificateService;
import com.huawei.r2d2.be.server.service.Settings;
import com.huawei.r2d2.be.server.service.WorkingKeyOperationService;
import com.huawei.r2d2.be.server.util.Translator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring creates this controller as a bean with no scope annotation, so the lock fields below are
 * shared by every request it serves rather than made per call.
 */
@RestController
@RequestMapping("/api/tools")
@Slf4j
public class ToolRestApi {

    /**
     * common.report.setting.illegal
     */
    private static final String COMMON_SETTING_ILLEGAL = "common.report.setting.illegal";
    /**
     * Used only by getFingerprint, to read the host key of the target machine.
     */
    @Autowired
    private GuardianService guardianService;
    /**
     * Handles the warning-days update and the certificate listing.
     */
    @Autowired
    private CertificateService certificateService;

    /**
     * Performs the working key rotation for updateWorkingKey.
     */
    @Autowired
    private WorkingKeyOperationService workingKeyOperationService;

    /**
     * Cluster settings store: the GET handlers call getInt and the POST handlers call setInt, each
     * keyed by a SettingConfig constant.
     */
    @Autowired
    private Settings settings;

    /**
     * Guards the two JFR count writes. Each settings group has its own lock, so a report update
     * never blocks a heap, stack, GC or thread dump update.
     */
    private final ReentrantLock reportLock = new ReentrantLock();

    /**
     * Guards the three heap writes in setHeapSetting.
     */
    private final ReentrantLock heapLock = new ReentrantLock();

    /**
     * Guards the single stack depth write.
     */
    private final ReentrantLock stackLock = new ReentrantLock();

    /**
     * Guards the two GC log count writes.
     */
    private final ReentrantLock gcLock = new ReentrantLock();

    /**
     * Guards the two thread dump count writes.
     */
    private final ReentrantLock threadLock = new ReentrantLock();

    /**
     * 获取目标主机 SSH 指纹
     *
     * @param sshParams ssh参数
     * @return ssh指纹
     */
    @PostMapping("/fetch-fingerprint")
    public Fingerprint getFingerprint(@Validated @RequestBody SshParams sshParams) {
        // The finally block wipes the password whether readFingerprint returns or throws.
        try {
            // Only host, port and username go into the environment info; the password is not
            // passed on from here.
            GuardianEnvInfo guardianEnvInfo = GuardianEnvInfo.builder()
                    .host(sshParams.getHost())
                    .port(sshParams.getPort())
                    .user(sshParams.getUsername())
                    .build();
            String fingerprint = guardianService.readFingerprint(guardianEnvInfo);
            return Fingerprint.builder().fingerprint(fingerprint).build();
        } finally {
            if (sshParams.getPassword() != null) {
                // Overwrites every character of the array returned by getPassword with NUL.
                Arrays.fill(sshParams.getPassword(), '\0');
            }
        }
    }

    /**
     * 更新工作密钥
     *
     * @return 更新结果
     */
    @PostMapping("/workingKey")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.UPDATE_WORKING_KEY, expression = "")
    public String updateWorkingKey() {
        // The string from the service is returned unchanged as the response body.
        return workingKeyOperationService.updateWorkingKey();
    }

    /**
     * 修改证书预警天数
     * @param params 证书预警天数
     * @return 更新结果
     */
    @PostMapping("/certificates/warningDays")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.UPDATE_WARNING_DAYS, expression = "${params.earlyWarningDays}")
    public String updateCertificate(@RequestBody CertificateParams params) {
        // Bounds are inclusive, so 7 and 180 are accepted while 6 and 181 are rejected with a
        // localized 400 error before the service is called.
        int earlyWarningDays = params.getEarlyWarningDays();
        // 预警天数允许范围为 7 ~ 180
        if (earlyWarningDays < 7
            || earlyWarningDays > 180) {
            throw new BadRequestException(Translator.toLocale("certificate.parameter.earlyWarningDays.IncorrectValue"));
        }
        return certificateService.updateEarlyWarningDays(earlyWarningDays);
    }

    /**
     * 查询证书设置信息
     *
     * @return 证书设置信息
     */
    @GetMapping("/certificates")
    public ResourceCollection<CertificateSetting> getSetting() {
        // The list is wrapped in a ResourceCollection under members, so the response is an object
        // rather than a bare array.
        List<CertificateSetting> certificateSettings = certificateService.getSetting();
        return ResourceCollection.builder().members(certificateSettings).build();
    }

    /**
     * 获取当前报告服务的集群配置
     *
     * @return 配置信息
     */
    @GetMapping("/settings/report")
    public ReportSetting getReportSetting() {
        // Current values come from Settings; the defaults further down come from SettingConfig,
        // not from the store.
        int maxJFRCount = settings.getInt(SettingConfig.REPORT_MAX_JFR_COUNT);
        int alarmJFRCount = settings.getInt(SettingConfig.REPORT_ALARM_JFR_COUNT);
        return ReportSetting.builder()
                .maxJFRCount(maxJFRCount)
                .alarmJFRCount(alarmJFRCount)
                .defaultAlarmJFRCount(SettingConfig.REPORT_ALARM_JFR_COUNT.getDefaultValInt())
                .defaultMaxJFRCount(SettingConfig.REPORT_MAX_JFR_COUNT.getDefaultValInt())
                .build();
    }

    /**
     * 修改报告服务的集群配置
     *
     * @param reportSetting 包含要修改的参数
     * @return 修改结果
     */
    @PostMapping("/settings/report")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.UPDATE_REPORT_SETTING,
        expression = "${reportSetting.maxJFRCount},${reportSetting.alarmJFRCount}")
    public Result<Void> setReportSetting(@Validated @RequestBody ReportSetting reportSetting) {
        // The alarm count may equal the max but not exceed it: alarm 10 with max 10 passes, while
        // alarm 11 with max 10 fails. This check runs before the lock, so bad input never touches
        // the lock.
        if (reportSetting.getAlarmJFRCount() > reportSetting.getMaxJFRCount()) {
            throw new ThorException(ErrorCode.ARGUMENT_CHECK_FAILED, HttpStatus.BAD_REQUEST,
                    null, Collections.singletonList(Translator.toLocale("settings.report.maxJFRCount.illegal")));
        }
        // A second concurrent update is refused at once with OBTAIN_LOCK_FAILED instead of waiting
        // for the first to finish.
        if (reportLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST, null,
                    Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        // Both writes happen under the lock, so another update to this group is refused while they
        // run.
        reportLock.lock();
        try {
            settings.setInt(SettingConfig.REPORT_ALARM_JFR_COUNT, reportSetting.getAlarmJFRCount());
            settings.setInt(SettingConfig.REPORT_MAX_JFR_COUNT, reportSetting.getMaxJFRCount());
        } finally {
            // Unlocking in finally keeps the lock from staying held if setInt throws, which would
            // otherwise make every later report update fail the isLocked check.
            reportLock.unlock();
        }
        return Result.success();
    }

    /**
     * 查询可dump堆的集群配置值
     *
     * @return 堆集群配置
     */
    @GetMapping("/settings/heap")
    public HeapSetting getHeapSetting() {
        // The three values are read separately from Settings, so each reflects the store at its
        // own read.
        int maxHeapCount = settings.getInt(SettingConfig.HEAP_MAX_COUNT);
        int alarmHeapCount = settings.getInt(SettingConfig.HEAP_ALARM_COUNT);
        int maxHeapSize = settings.getInt(SettingConfig.HEAP_MAX_SIZE);
        return HeapSetting.builder()
                .maxHeapCount(maxHeapCount)
                .alarmHeapCount(alarmHeapCount)
                .maxHeapSize(maxHeapSize)
                .defaultMaxHeapSize(SettingConfig.HEAP_MAX_SIZE.getDefaultValInt())
                .defaultAlarmHeapCount(SettingConfig.HEAP_ALARM_COUNT.getDefaultValInt())
                .defaultMaxHeapCount(SettingConfig.HEAP_MAX_COUNT.getDefaultValInt())
                .build();
    }

    /**
     * 设置可dump堆的集群配置值
     *
     * @param heapSetting 包含要修改的参数
     * @return 修改结果
     */
    @PostMapping("/settings/heap")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.UPDATE_HEAP_SETTING,
        expression = "${heapSetting.maxHeapCount},${heapSetting.alarmHeapCount}")
    public Result<Void> setHeapSetting(@Validated @RequestBody HeapSetting heapSetting) {
        // Missing counts fall back to their defaults before comparison, so a request that sends
        // only alarmHeapCount is checked against the default max count.
        int alarmHeapCount = heapSetting.getAlarmHeapCount() == null
                ? SettingConfig.HEAP_ALARM_COUNT.getDefaultValInt() : heapSetting.getAlarmHeapCount();
        int maxHeapCount = heapSetting.getMaxHeapCount() == null
                ? SettingConfig.HEAP_MAX_COUNT.getDefaultValInt() : heapSetting.getMaxHeapCount();
        // Only the two counts are compared; maxHeapSize takes no part in this check.
        if (alarmHeapCount > maxHeapCount) {
            throw new ThorException(ErrorCode.ARGUMENT_CHECK_FAILED, HttpStatus.BAD_REQUEST,
                    null, Collections.singletonList(Translator.toLocale(COMMON_SETTING_ILLEGAL)));
        }
        if (heapLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST, null,
                    Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        // The writes repeat the same null fallbacks rather than reusing the locals, and run in the
        // order max count, alarm count, then max size.
        heapLock.lock();
        try {
            settings.setInt(SettingConfig.HEAP_MAX_COUNT,
                    heapSetting.getMaxHeapCount() == null ? SettingConfig.HEAP_MAX_COUNT.getDefaultValInt() :
                            heapSetting.getMaxHeapCount());
            settings.setInt(SettingConfig.HEAP_ALARM_COUNT,
                    heapSetting.getAlarmHeapCount() == null ? SettingConfig.HEAP_ALARM_COUNT.getDefaultValInt() :
                            heapSetting.getAlarmHeapCount());
            // A missing maxHeapSize stores the default size rather than keeping the current value.
            settings.setInt(SettingConfig.HEAP_MAX_SIZE,
                    heapSetting.getMaxHeapSize() == null ? SettingConfig.HEAP_MAX_SIZE.getDefaultValInt() :
                            heapSetting.getMaxHeapSize());
        } finally {
            heapLock.unlock();
        }
        return Result.success();
    }

    /**
     * 查询当前堆栈深度
     *
     * @return 堆栈深度
     */
    @GetMapping("/settings/stackDepth")
    public StackSetting getStackDepthSetting() {
        // Reports the stored depth next to its default so a client can offer a reset.
        return StackSetting.builder()
            .defaultStackDepth(SettingConfig.STACK_DEPTH_NUM.getDefaultValInt())
            .stackDepth(settings.getInt(SettingConfig.STACK_DEPTH_NUM))
            .build();
    }

    /**
     * 设置堆栈深度
     *
     * @param stackDepthNum 堆栈深度
     * @return 结果
     */
    @PostMapping("/settings/stackDepth/{stackDepthNum}")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.UPDATE_STACK_DEPTH, expression = "${stackDepthNum}")
    public Result<Void> setStackDepthSetting(@PathVariable("stackDepthNum") int stackDepthNum) {
        // Spring converts the path segment to an int before this method runs; the range rule
        // itself lives in Validator.checkStackDepthNum.
        if (!Validator.checkStackDepthNum(stackDepthNum)) {
            throw new BadRequestException(Translator.toLocale("stackDepthError.error"));
        }
        // Same lock pattern as the other setters, here guarding a single write.
        if (stackLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST, null,
                    Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        stackLock.lock();
        try {
            settings.setInt(SettingConfig.STACK_DEPTH_NUM, stackDepthNum);
        } finally {
            stackLock.unlock();
        }
        return Result.success();
    }

    /**
     * 查询gc日志配置信息
     *
     * @return gc日志配置信息
     */
    @GetMapping("/settings/gcLog")
    public GcLogSetting getGcLogSetting() {
        // Reads both GC log counts from Settings and adds their SettingConfig defaults.
        int maxGcLogCount = settings.getInt(SettingConfig.MAX_GC_LOG_COUNT);
        int alarmGcLogCount = settings.getInt(SettingConfig.ALARM_GC_LOG_COUNT);
        return GcLogSetting.builder()
                .maxGcLogCount(maxGcLogCount)
                .alarmGcLogCount(alarmGcLogCount)
                .defaultAlarmGcLogCount(SettingConfig.ALARM_GC_LOG_COUNT.getDefaultValInt())
                .defaultMaxGcLogCount(SettingConfig.MAX_GC_LOG_COUNT.getDefaultValInt())
                .build();
    }

    /**
     * 设置gc日志参数
     *
     * @param gcLogSetting gc日志设置
     * @return 设置结果
     */
    @PostMapping("/settings/gcLog")
    @AuditLog(value = AuditOperations.GC_LOG_SETTING_UPDATE,
        expression = "${gcLogSetting.alarmGcLogCount},${gcLogSetting.maxGcLogCount}")
    @Secured("ROLE_ADMIN")
    public Result<Void> setGcLogConfig(@Validated @RequestBody GcLogSetting gcLogSetting) {
        // As with reports, alarm equal to max is allowed; only alarm greater than max is rejected
        // with the shared common.report.setting.illegal message.
        if (gcLogSetting.getAlarmGcLogCount() > gcLogSetting.getMaxGcLogCount()) {
            throw new ThorException(ErrorCode.ARGUMENT_CHECK_FAILED, HttpStatus.BAD_REQUEST,
                    null, Collections.singletonList(Translator.toLocale(COMMON_SETTING_ILLEGAL)));
        }
        // A concurrent GC log update is refused rather than queued.
        if (gcLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST, null,
                    Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        gcLock.lock();
        try {
            // A null field stores its default; max is written before alarm.
            settings.setInt(SettingConfig.MAX_GC_LOG_COUNT,
                    gcLogSetting.getMaxGcLogCount() == null ? SettingConfig.MAX_GC_LOG_COUNT.getDefaultValInt() :
                            gcLogSetting.getMaxGcLogCount());
            settings.setInt(SettingConfig.ALARM_GC_LOG_COUNT,
                    gcLogSetting.getAlarmGcLogCount() == null ? SettingConfig.ALARM_GC_LOG_COUNT.getDefaultValInt() :
                            gcLogSetting.getAlarmGcLogCount());
        } finally {
            gcLock.unlock();
        }
        return Result.success();
    }

    /**
     * 查询threadDump配置信息
     *
     * @return threadDump配置信息
     */
    @GetMapping("/settings/threadDump")
    public ThreadDumpSetting getThreadDumpSetting() {
        // Reads both thread dump counts and pairs them with their defaults.
        int maxThreadDumpCount = settings.getInt(SettingConfig.MAX_THREAD_DUMP_COUNT);
        int alarmThreadDumpCount = settings.getInt(SettingConfig.ALARM_THREAD_DUMP_COUNT);
        return ThreadDumpSetting.builder()
                .maxThreadDumpCount(maxThreadDumpCount)
                .alarmThreadDumpCount(alarmThreadDumpCount)
                .defaultAlarmThreadDumpCount(SettingConfig.ALARM_THREAD_DUMP_COUNT.getDefaultValInt())
                .defaultMaxThreadDumpCount(SettingConfig.MAX_THREAD_DUMP_COUNT.getDefaultValInt())
                .build();
    }

    /**
     * 设置threadDump参数
     *
     * @param threadSetting thread设置
     * @return 设置结果
     */
    @PostMapping("/settings/threadDump")
    @AuditLog(value = AuditOperations.THREAD_DUMP_SETTING_UPDATE,
        expression = "${threadSetting.alarmThreadDumpCount},${threadSetting.maxThreadDumpCount}")
    @Secured("ROLE_ADMIN")
    public Result<Void> setThreadDumpConfig(
        @Validated @RequestBody ThreadDumpSetting threadSetting) {
        // Alarm must not exceed max, e.g. alarm 3 with max 5 passes, while alarm 6 with max 5
        // fails before any lock is taken.
        if (threadSetting.getAlarmThreadDumpCount() > threadSetting.getMaxThreadDumpCount()) {
            throw new ThorException(ErrorCode.ARGUMENT_CHECK_FAILED, HttpStatus.BAD_REQUEST,
                null, Collections.singletonList(Translator.toLocale(COMMON_SETTING_ILLEGAL)));
        }
        // Refuses a second concurrent thread dump update instead of waiting for it.
        if (threadLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST,
                null, Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        threadLock.lock();
        try {
            // Max is written before alarm; a null field falls back to its SettingConfig default.
            settings.setInt(SettingConfig.MAX_THREAD_DUMP_COUNT,
                threadSetting.getMaxThreadDumpCount() == null
                    ? SettingConfig.MAX_THREAD_DUMP_COUNT.getDefaultValInt()
                    : threadSetting.getMaxThreadDumpCount());
            settings.setInt(SettingConfig.ALARM_THREAD_DUMP_COUNT,
                threadSetting.getAlarmThreadDumpCount() == null
                    ? SettingConfig.ALARM_THREAD_DUMP_COUNT.getDefaultValInt()
                    : threadSetting.getAlarmThreadDumpCount());
        } finally {
            // Released in finally so a failed write does not leave later thread dump updates
            // refused.
            threadLock.unlock();
        }
        return Result.success();
    }

}
