/*
 * Serves the guardian REST endpoints under /api/guardians. They list, register, update and remove
 * guardians over SSH, and send profiling commands (JFR start/stop/cancel, thread dump, class
 * histogram) to a guardian's JVMs. Most guardian-scoped endpoints call an authorizationUtil check
 * first and then hand off to a service. The shared sshValidatorMap counts failed SSH logins per
 * key. validateSshConnectTimes must run before the SSH-backed service call. An authentication
 * failure then adds an error, while success or any other failure drops the key, so only
 * consecutive login failures build up. SSH password char arrays are zeroed in finally blocks once
 * the call ends.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.jfr.dto.RawThreadDump;
import com.huawei.r2d2.be.server.auth.AuthorizationUtil;
import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.GuardianCmdJfr;
import com.huawei.r2d2.be.server.dto.GuardianCmdThreadDump;
import com.huawei.r2d2.be.server.dto.GuardianCreateParams;
import com.huawei.r2d2.be.server.dto.GuardianPatchParams;
import com.huawei.r2d2.be.server.dto.JvmDetail;
import com.huawei.r2d2.be.server.dto.RecordConfiguration;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.SshConnectValidator;
import com.huawei.r2d2.be.server.dto.SshParams;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.thread.ThreadDumpSaveParams;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.entity.DaemonDetail;
import com.huawei.r2d2.be.server.entity.JvmRecording;
import com.huawei.r2d2.be.server.entity.ThreadDumpRecording;
import com.huawei.r2d2.be.server.entity.enums.TaskType;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.enums.TaskStatus;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.service.GuardianManagementService;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.service.ProfileManagementService;
import com.huawei.r2d2.be.server.service.RecordingManagementService;
import com.huawei.r2d2.be.server.service.TaskRecordServiceImpl;
import com.huawei.r2d2.be.server.service.ThreadDumpManageService;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.r2d2.be.server.websocket.event.AlarmLevelType;
import com.huawei.r2d2.be.server.websocket.event.ResponseEvent;
import com.huawei.thor.api.TaskRecordService;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.crypto.RandomStringGenerator;
import com.huawei.thor.dto.UserDto;
import com.huawei.thor.guardian.cmd.ClassHistogram;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Service API for resource guardian
 *
 */
@RestController
@RequestMapping("/api/guardians")
@Slf4j
public class GuardianRestApi {
    /**
     * User destination that convertAndSendToUser publishes to. Only removeGuardian uses it, to
     * alert a guardian's owner when an administrator removes that guardian.
     */
    private static final String GUARDIAN_ERROR_PATH = "/queue/guardian/errors";

    @Autowired
    private GuardianManagementService guardianManagementService;

    @Autowired
    private RecordingManagementService recordingManagementService;

    @Autowired
    private ProfileManagementService profileManagementService;

    @Autowired
    private UserManagementService userManagementService;

    /**
     * Sends the per-user STOMP alert in removeGuardian. No other endpoint pushes messages.
     */
    @Autowired
    private SimpMessagingTemplate messagingTemplate;

    @Autowired
    private ThreadDumpManageService threadDumpManageService;

    @Autowired
    private GuardianService guardianService;

    /**
     * Creates and updates the task records tied to JFR recordings. Each call passes the caller's
     * token, taken either from the principal or from the raw Authorization header.
     */
    @Autowired
    private TaskRecordService taskRecordService;

    /**
     * Decides in getGuardians whether the caller sees every guardian or only their own.
     */
    @Autowired
    private PermissionSettingService permissionSettingService;
    /**
     * Per-guardian read, update and delete checks. Their results are never used here, so a request
     * continues unless the check throws.
     */
    @Autowired
    private AuthorizationUtil authorizationUtil;

    /** 连接安装Guardian的ssh的信息验证者，key为ssh连接参数与用户id的组合或guardian id */
    private final Map<String, SshConnectValidator> sshValidatorMap = new ConcurrentHashMap<>();

    /**
     * Get all registered Guardians
     *
     * @return the mapped 200 HTTP response with {@link ResourceCollection}
     */
    @GetMapping
    public ResourceCollection<DaemonDetail> getGuardians() {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        List<Daemon> guardians;
        Map<String, UserDto> allUsers;
        // Without DAEMON resource permission, the caller gets only their own guardians. The owner
        // map then holds just the caller, so any guardian whose owner is someone else drops out at
        // the filter below.
        if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.DAEMON.getName())) {
            guardians = guardianManagementService.getGuardians(user);
            allUsers = Collections.singletonMap(user.getId(), user.getUserDto());
        } else {
            // With the permission, every guardian is listed, and owners are resolved against the
            // full user mapping.
            guardians = guardianManagementService.getAllGuardians();
            allUsers = userManagementService.getAllUserMapping();
        }
        // Sets each guardian's owner from the map before building its detail. A guardian whose
        // ownerId has no entry in the map ends up with a null owner and is removed by the filter.
        List<DaemonDetail> daemonDetails = guardians.stream().map(guardian -> {
            guardian.setOwner(allUsers.get(guardian.getOwnerId()));
            return DaemonDetail.buildFromDaemon(guardian);
        }).filter(daemonDetail -> Objects.nonNull(daemonDetail.getOwner())).collect(Collectors.toList());
        // 更新待同步的任务状态
        if (!CollectionUtils.isEmpty(TaskRecordServiceImpl.taskUpdateMap)) {
            // Drains the static, process-wide pending-status map, sending each task's status with
            // the current caller's token. If an update throws, the clear below is skipped and the
            // entries stay for the next listing.
            for (Map.Entry<String, String> entry : TaskRecordServiceImpl.taskUpdateMap.entrySet()) {
                String taskId = entry.getKey();
                String taskStatus = entry.getValue();
                taskRecordService.updateTaskRecord(taskId, taskStatus, user.getToken());
            }
            // Clearing only after every entry is pushed means a successful listing sends each
            // pending status once.
            TaskRecordServiceImpl.taskUpdateMap.clear();
        }
        return ResourceCollection.<DaemonDetail>builder().members(daemonDetails).build();
    }

    /**
     * Get one registered Guardian with JVMs.
     *
     * @param guardianId the guardian ID
     * @return the mapped 200 HTTP response with {@link DaemonDetail}
     * @throws ResourceGuardianIdNotFoundException when the guardian is not found
     */
    @GetMapping("/{guardianId}")
    public DaemonDetail getGuardian(@Validated @PathVariable("guardianId") @Size(max = 48) String guardianId) {
        // The permission check runs before the lookup, so an unauthorized caller is refused before
        // an unknown or known id is told apart.
        authorizationUtil.guardianReadPermission(guardianId);
        // An empty Optional from the service becomes ResourceGuardianIdNotFoundException carrying
        // the requested id.
        return DaemonDetail.buildFromDaemon(
            guardianManagementService.getGuardian(guardianId)
                .orElseThrow(() -> new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId)));
    }

    /**
     * Get a JVM for Guardian.
     *
     * @param guardianId the guardian ID
     * @param jvmId JVM ID
     * @return JVM detail
     * @throws ResourceNotFoundException when resource not found
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}")
    public JvmDetail getJvm(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") @Size(max = 48) String jvmId) {
        authorizationUtil.guardianReadPermission(guardianId);
        // An empty lookup is reported as a missing JVM, naming jvmId rather than the guardian.
        return guardianManagementService.getJvm(guardianId, jvmId)
            .orElseThrow(() -> new ResourceNotFoundException(ResourceType.JVM, jvmId));
    }

    /**
     * Register a Guardian by id and info
     *
     * @param params the registered Guardian params include sshUsername, host and sshPort.
     * @return registered Guardian
     */
    @PostMapping
    @AuditLog(value = AuditOperations.CREATE_GUARDIAN,
        expression = "${@return.id},${params.sshUsername},${params.host},${params.sshPort}")
    public DaemonDetail createGuardian(@Validated @RequestBody GuardianCreateParams params) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // The key joins the target and the caller. For example, host hostA, port 22, user root and
        // caller u1 give "hostA:22@root-u1", so the same target used by another user gets its own
        // counter.
        String sshConnectValidatorKey = getSshConnectValidatorKey(params, user.getId());
        // Throws SSH_MAX_CHECK_CONNECT before any SSH attempt if this key has used up its allowed
        // failures.
        validateSshConnectTimes(sshConnectValidatorKey);
        if (params != null) {
            // If the connection is not password-free, a missing or empty password is rejected
            // before the service is called.
            validatePasswordFree(params.isPasswordFree(), params.getSshPassword());
        }
        try {
            Daemon guardian = guardianManagementService.createGuardian(user, params);
            // A successful install resets the failure count for this key.
            sshValidatorMap.remove(sshConnectValidatorKey);
            guardian.setOwner(user.getUserDto());
            return DaemonDetail.buildFromDaemon(guardian);
        } catch (ThorException ex) {
            // An authentication failure is recognised by comparing the exception's first argument
            // with the localized "auth.fail" text. Only that case adds an error; any other
            // ThorException clears the key.
            List<?> args = ex.getArgs();
            if (Objects.nonNull(args) && !args.isEmpty() && Objects.equals(args.get(0),
                Translator.toLocale("auth.fail"))) {
                addSshConnectValidatorError(sshConnectValidatorKey);
            } else {
                sshValidatorMap.remove(sshConnectValidatorKey);
            }
            // The original exception is rethrown unchanged after the counter is updated.
            throw ex;
        } finally {
            // Zeroes the password array on every exit path, so the plaintext does not stay in the
            // request object.
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), (char) 0);
            }
        }
    }

    /**
     * Remove registered Guardian.
     *
     * @param guardianId the target Guardian ID
     * @param removeParams the Guardian remove params
     * @param isForce whether to force the removal
     */
    @DeleteMapping("/{guardianId}")
    @AuditLog(value = AuditOperations.REMOVE_GUARDIAN, expression = "${guardianId}")
    public void removeGuardian(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @RequestBody(required = false) SshParams removeParams,
        @RequestParam(value = "isForce", defaultValue = "false") boolean isForce) {
        authorizationUtil.guardianDeletePermission(guardianId);
        // The password rule applies only when credentials are supplied. A body without a username
        // skips it.
        if (removeParams != null && removeParams.getUsername() != null) {
            validatePasswordFree(removeParams.isPasswordFree(), removeParams.getPassword());
        }
        // A missing body is replaced with an empty SshParams, so the service and the finally block
        // always get a non-null object.
        SshParams params = removeParams == null ? new SshParams() : removeParams;
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // For remove and update, the counter is keyed by guardianId, so failed logins from either
        // endpoint add to the same count.
        validateSshConnectTimes(guardianId);
        try {
            Daemon guardian = guardianManagementService.removeGuardian(user, guardianId, params, isForce);
            sshValidatorMap.remove(guardianId);
            // When an administrator removes a guardian owned by another user, the owner is looked
            // up and sent an ALERT event naming the guardian. If the owner record is absent,
            // nothing is sent.
            if (user.isAdmin() && !Objects.equals(user.getId(), guardian.getOwnerId())) {
                Optional<UserDto> guardianOwnerOpt = userManagementService.getUser(guardian.getOwnerId());
                guardianOwnerOpt.ifPresent(guardianOwner -> messagingTemplate.convertAndSendToUser(
                    guardianOwner.getUsername(),
                    GUARDIAN_ERROR_PATH,
                    new ResponseEvent(
                        ErrorCode.ADMIN_REMOVE_GUARDIAN,
                        AuditOperations.REMOVE_GUARDIAN.name(),
                        Collections.singletonList(guardian.getName()),
                        AlarmLevelType.ALERT)));
            }
        } catch (ThorException ex) {
            // Here a wrong password is detected by the error code
            // UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD, not by the exception arguments as in
            // create and update.
            if (ex.getErrorCode() == ErrorCode.UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD) {
                addSshConnectValidatorError(guardianId);
            } else {
                sshValidatorMap.remove(guardianId);
            }
            throw ex;
        } finally {
            // Wipes the password of the supplied or defaulted params whether removal succeeds or
            // throws.
            if (params.getPassword() != null) {
                Arrays.fill(params.getPassword(), (char) 0);
            }
        }
    }

    /**
     * Update installed Guardian info with Guardian ID and credentials.
     *
     * @param guardianId the ID of the installed Guardian
     * @param params the updated sshUsername and password and port.
     * @return updated Guardian installed
     */
    @PatchMapping(value = "/{guardianId}", consumes = "application/merge-patch+json")
    @AuditLog(value = AuditOperations.UPDATE_GUARDIAN, expression = "${guardianId}")
    public DaemonDetail updateGuardian(
        @PathVariable("guardianId") @Size(max = 48) String guardianId, @RequestBody GuardianPatchParams params) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // Update permission is checked before the lockout check and before the password rule.
        authorizationUtil.guardianUpdatePermission(guardianId);
        validateSshConnectTimes(guardianId);
        if (params != null) {
            validatePasswordFree(params.isPasswordFree(), params.getSshPassword());
        }
        try {
            Daemon guardian = guardianManagementService.updateGuardian(user, guardianId, params);
            // The owner is re-read from user management. If no user matches ownerId, the guardian
            // is returned without an owner set.
            Optional<UserDto> owner = userManagementService.getUser(guardian.getOwnerId());
            owner.ifPresent(guardian::setOwner);
            sshValidatorMap.remove(guardianId);
            return DaemonDetail.buildFromDaemon(guardian);
        } catch (ThorException ex) {
            List<?> args = ex.getArgs();
            if (Objects.nonNull(args) && !args.isEmpty()
                && Objects.equals(args.get(0), Translator.toLocale("auth.fail"))) {
                // Same auth-failure test as createGuardian: the first exception argument must
                // equal the localized "auth.fail" text.
                addSshConnectValidatorError(guardianId);
            } else {
                sshValidatorMap.remove(guardianId);
            }
            throw ex;
        } finally {
            // Zeroes the submitted password once the update finishes or fails.
            if (params.getSshPassword() != null) {
                Arrays.fill(params.getSshPassword(), (char) 0);
            }
        }
    }

    /**
     * Send command to Guardian to start the JFR profiling.
     *
     * @param guardianId the target Guardian ID
     * @param config the JFR profile configurations
     * @return started JFR profiling info
     */
    @PostMapping("/{guardianId}/cmds/start-record")
    @AuditLog(value = AuditOperations.CREATE_RECORD, expression = "${guardianId},${@return.id}")
    public JvmRecording startRecord(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                    @Validated @RequestBody RecordConfiguration config,
                                    HttpServletRequest request) {
        // Starting a recording needs update permission, not read.
        authorizationUtil.guardianUpdatePermission(guardianId);
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // 获取token
        String token = request.getHeader("Authorization");
        // 创建任务记录
        String taskId = taskRecordService.createTaskRecord(
            TaskType.SAMPLE_PROFILING.getName() + "_" + RandomStringGenerator.generate(8), user.getUsername(), token);
        // The taskId goes to the recording, and stopRecord and cancelRecord later read it back
        // through getJvmRecord(recordId).getTaskId().
        return recordingManagementService.cmdStartJfr(guardianId, config, taskId, token);
    }

    /**
     * Send command to Guardian to stop the JFR profiling.
     *
     * @param guardianId the target Guardian ID
     * @param config the JFR profile configurations
     * @return the stopped JFR profiling info
     */
    @PostMapping("/{guardianId}/cmds/stop-record")
    @AuditLog(value = AuditOperations.STOP_RECORD, expression = "${guardianId},${config.recordId}")
    public JvmRecording stopRecord(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                   @Validated @RequestBody GuardianCmdJfr config,
                                   HttpServletRequest request) {
        authorizationUtil.guardianUpdatePermission(guardianId);
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // 更新任务状态为已完成
        taskRecordService.updateTaskRecord(recordingManagementService.getJvmRecord(config.getRecordId()).getTaskId(),
            TaskStatus.FINISH.getCode(), request.getHeader("Authorization"));
        // Stopping passes the whole principal, while cancel passes only the user id.
        return recordingManagementService.cmdStopJfr(user, guardianId, config.getRecordId());
    }

    /**
     * Send command to Guardian to cancel the JFR profiling.
     *
     * @param guardianId the target Guardian ID
     * @param config the JFR profile configurations
     */
    @PostMapping("/{guardianId}/cmds/cancel-record")
    @AuditLog(value = AuditOperations.CANCEL_RECORD, expression = "${guardianId}, ${config.recordId}")
    public void cancelRecord(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                             @Validated @RequestBody GuardianCmdJfr config,
                             HttpServletRequest request) {
        authorizationUtil.guardianUpdatePermission(guardianId);
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();
        // 更新任务状态为已终止
        taskRecordService.updateTaskRecord(recordingManagementService.getJvmRecord(config.getRecordId()).getTaskId(),
            TaskStatus.STOP.getCode(), request.getHeader("Authorization"));
        recordingManagementService.cmdCancelJfr(user.getId(), guardianId, config.getRecordId());
    }

    /**
     * Send command to Guardian to dump the threads.
     *
     * @param guardianId the target Guardian ID
     * @param config the JVM ID to be dumped
     * @return the thread dump data
     */
    @PostMapping("/{guardianId}/cmds/dump-thread")
    @AuditLog(value = AuditOperations.THREAD_DUMP, expression = "${guardianId}")
    public RawThreadDump dumpThread(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                    @Validated @RequestBody GuardianCmdThreadDump config) {
        // Taking a thread dump needs update permission on the guardian.
        authorizationUtil.guardianUpdatePermission(guardianId);
        return profileManagementService.cmdDump(guardianId, config.getJvmId());
    }

    /**
     * 主动保存线程快照
     *
     * @param guardianId guardian id
     * @param jvmId jvm id
     * @param params 保存线程快照参数
     * @return 保存成功后的ThreadDumpRecording
     */
    @PostMapping("/{guardianId}/jvms/{jvmId}/threadDump")
    @AuditLog(value = AuditOperations.THREAD_DUMP_SAVE, expression = "${guardianId},${@return.data}")
    public Result<ThreadDumpRecording> saveThreadDump(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") @Size(max = 48) String jvmId,
        @Validated @RequestBody ThreadDumpSaveParams params) {
        // The caller's id is passed so the saved dump is recorded under that user.
        authorizationUtil.guardianUpdatePermission(guardianId);
        String userId = SecurityContextHolderWrapper.getPrincipal().getId();
        return threadDumpManageService.saveThreadDump(guardianId, jvmId, userId, params);
    }

    /**
     * Send command to Guardian to dump the histogram.
     *
     * @param guardianId the target Guardian ID
     * @param config the JVM ID to be dumped
     * @return the histogram data
     */
    @PostMapping("/{guardianId}/cmds/dump-histogram")
    @AuditLog(value = AuditOperations.CLASS_HISTOGRAM, expression = "${guardianId}")
    public ClassHistogram dumpHistogram(@PathVariable("guardianId") @Size(max = 48) String guardianId,
                                        @Validated @RequestBody GuardianCmdThreadDump config) {
        // GuardianCmdThreadDump is reused here only for its jvmId.
        authorizationUtil.guardianUpdatePermission(guardianId);
        return profileManagementService.classHistogram(guardianId, config.getJvmId());
    }

    /**
     * Returns the address reported by guardianService. This endpoint makes no guardian-scoped
     * permission check because no guardian id is involved.
     */
    @GetMapping("/getLocalIpAddress")
    public String getLocalIpAddress() {
        return guardianService.findLocalIpAddress();
    }

    /**
     * Needs only read permission and returns the service's Result unchanged.
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/checkJvmSupportSampling")
    public Result<Void> checkJvmSupportSampling(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") @Size(max = 48) String jvmId) {
        authorizationUtil.guardianReadPermission(guardianId);
        return guardianManagementService.checkJvmSamplingSupport(guardianId, jvmId);
    }

    /**
     * Unlike the sampling check, this hotspot-analysis check needs update permission.
     */
    @GetMapping("/{guardianId}/jvms/{jvmId}/check/hotspot/analysis")
    public Result<Void> validateHotspotAnalysis(
        @PathVariable("guardianId") @Size(max = 48) String guardianId,
        @PathVariable("jvmId") @Size(max = 48) String jvmId) {
        authorizationUtil.guardianUpdatePermission(guardianId);
        return guardianService.validateHotspotAnalysis(guardianId, jvmId);
    }

    /**
     * Returns the server clock as epoch milliseconds, wrapped in a success Result.
     */
    @GetMapping("/systemTime")
    public Result<Long> getSystemTime() {
        return Result.success(Instant.now().toEpochMilli());
    }

    /**
     * 获取ssh连接守护者的连接参数的key
     * @param params ssh连接守护者的参数
     * @param userId 当前用户使用的id
     *
     * @return key
     */
    private String getSshConnectValidatorKey(GuardianCreateParams params, String userId) {
        // The key is host, ":", port, "@", SSH username, "-" and the user id, in that order.
        // Changing the format orphans existing entries until the sweep removes them.
        return params.getHost() + ":" + params.getSshPort() + "@" + params.getSshUsername() + "-" + userId;
    }

    /**
     * 校验该ssh连接是否允许连接
     * 清除需要重置错误次数的验证者,若该key的验证者不允许连接则抛出异常
     *
     * @param key ssh连接
     */
    private synchronized void validateSshConnectTimes(String key) {
        // Copies the keys into an array first, so entries can be removed during the loop. The
        // method is synchronized, so concurrent callers do not sweep at the same time.
        for (String existKey : sshValidatorMap.keySet().toArray(new String[0])) {
            SshConnectValidator sshConnectValidator = sshValidatorMap.get(existKey);
            // Every call also removes any validator whose error count is due for clearing. The
            // two-argument remove deletes an entry only if it still maps to the validator that was
            // checked.
            if (Objects.isNull(sshConnectValidator) || sshConnectValidator.checkErrorTimesNeedClear()) {
                sshValidatorMap.remove(existKey, sshConnectValidator);
            } else if (Objects.equals(key, existKey) && !sshConnectValidator.canConnect()) {
                throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.SSH_MAX_CHECK_CONNECT);
            }
        }
    }

    /**
     * 对登录错误的密码的ssh连接添加错误
     *
     * @param key guardian对应的键值
     */
    private void addSshConnectValidatorError(String key) {
        // The first failure for a key creates its validator, and later failures add to the same
        // instance.
        SshConnectValidator sshConnectValidator = sshValidatorMap.computeIfAbsent(key, item -> new SshConnectValidator());
        sshConnectValidator.addError();
    }

    /**
     * 非免密的ssh连接时校验密码是否存在
     *
     * @param isPasswordFree 免密码
     * @param password 密码
     */
    private void validatePasswordFree(boolean isPasswordFree, char[] password) {
        // Password-free connections skip the check. Otherwise both null and a zero-length array
        // count as missing: for example, isPasswordFree=false with new char[0] throws
        // ARGUMENT_CHECK_FAILED with HTTP 400.
        if (!isPasswordFree && (password == null || password.length == 0)) {
            throw new ThorException(ErrorCode.ARGUMENT_CHECK_FAILED,
                HttpStatus.BAD_REQUEST,
                null,
                Collections.singletonList(Translator.toLocale("ssh.user.password.must.not.be.null")));
        }
    }
}
