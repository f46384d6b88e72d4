/*
 * Exposes endpoints under /api/logging that list the supported server log levels, read the
 * configured root level and change it. The two reads go straight to ServerSettingService. The
 * change endpoint runs updates one at a time through a single controller-wide lock. It then either
 * switches to following the general configuration through UpdateLevelService or applies an
 * explicit level through ServerSettingService, and it updates UpdateLevelService's level cache in
 * both cases.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.auth.annotation.AuditLog;
import com.huawei.r2d2.be.server.auth.annotation.AuditOperations;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ServerLogLevel;
import com.huawei.r2d2.be.server.dto.ServerLogLevelChange;
import com.huawei.r2d2.be.server.entity.ValidLogLevel;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.log.service.UpdateLevelService;
import com.huawei.r2d2.be.server.service.ServerSettingService;
import com.huawei.r2d2.be.server.util.Translator;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务端日志配置接口
 */
@Slf4j
@RestController
@RequestMapping("/api/logging")
public class ServerLogRestApi {
    /**
     * A single lock belongs to the controller instance, which Spring makes a singleton by default,
     * so every level-change request shares it.
     */
    private final ReentrantLock logLevelLock = new ReentrantLock();
    @Autowired
    private ServerSettingService serverSettingService;
    @Autowired
    private UpdateLevelService updateLevelService;

    /**
     * 查询服务端当前支持的日志配置级别
     *
     * @return 服务端当前支持的日志配置级别
     */
    @GetMapping("/levels")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.GET_ALL_SERVER_LOG_LEVELS, expression = "")
    public ResourceCollection<?> getAllSupportedLevels() {
        return serverSettingService.getAllSupportedLevels();
    }

    /**
     * 查询配置的服务端日志级别
     *
     * @return ServerLogLevel
     */
    @GetMapping("/levels/root")
    @AuditLog(value = AuditOperations.GET_SERVER_LOG_LEVEL, expression = "")
    public ServerLogLevel getConfiguredServerLogLevel() {
        // Unlike the other two endpoints, this read carries no @Secured role.
        return serverSettingService.getConfiguredServerLogLevel();
    }

    /**
     * 改变服务端日志配置级别
     *
     * @param serverLogLevelChange
     *            与日志级别绑定的DTO
     */
    @PutMapping("/levels/root")
    @Secured("ROLE_ADMIN")
    @AuditLog(value = AuditOperations.SET_SERVER_LOG_LEVEL, expression = "${serverLogLevelChange.validLogLevel}")
    public void changeServerLogLevel(@Validated @RequestBody ServerLogLevelChange serverLogLevelChange) {
        // If another change is in progress, this request does not wait for it; it fails at once
        // with OBTAIN_LOCK_FAILED and HTTP 400, with the message looked up through Translator
        // under update.setting.failed.
        if (logLevelLock.isLocked()) {
            throw new ThorException(ErrorCode.OBTAIN_LOCK_FAILED, HttpStatus.BAD_REQUEST, null,
                Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        logLevelLock.lock();
        try {
            // 跟随通用配置
            if (ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.getLevel()
                .equals(serverLogLevelChange.getValidLogLevel().getLevel())) {
                // Following the general configuration reloads levels from a relative path to
                // common_cfg.json and then stores the follow marker in the cache; the early return
                // skips the explicit-level steps, and finally still unlocks.
                updateLevelService.handleLogConfigChange(Path.of("common_cfg.json"));
                updateLevelService.setLogLevelCache(ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.getLevel());
                return;
            }
            // An explicit level updates the stored property first and then the running server
            // level, both with the same validated value.
            serverSettingService.changePropertyLogLevel(serverLogLevelChange.getValidLogLevel());
            serverSettingService.changeServerLogLevel(serverLogLevelChange.getValidLogLevel());
            // Setting the cache to null here means it holds the follow marker only while that mode
            // is in effect.
            updateLevelService.setLogLevelCache(null);
        } finally {
            // Unlocking in finally means a thrown exception or the early return never leaves the
            // lock held; a held lock would make every later change fail the isLocked check.
            logLevelLock.unlock();
        }
    }

}
