/*
 * Applies the watched JSON log configuration to the running logback setup and the stored settings.
 * handleLogConfigChange resolves the changed name against logging.config.path, parses it into
 * LogConfigDto and normalizes its level. Only when that level differs from the stored
 * THOR_SERVER_LOG_LEVEL setting does it push the level through updateLogbackLevel and save it. A
 * usable new log path replaces savePath. The Lombok @Data getter exposes logLevelCache, which
 * FileWatchedService reads to decide whether file events are handled at all.
 */
package com.huawei.r2d2.be.server.log.service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.entity.ValidLogLevel;
import com.huawei.r2d2.be.server.exception.HandleException;
import com.huawei.r2d2.be.server.log.dto.LogConfigDto;
import com.huawei.r2d2.be.server.service.Settings;
import com.huawei.r2d2.be.server.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import liquibase.util.StringUtil;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * log watched configuration service.
 */
@Slf4j
@Data
@Configuration
public class UpdateLevelService {
    @Value("${logging.save.path}")
    private String savePath;

    @Value("${logging.level.root}")
    private String logLevelCache;

    @Value("${logging.config.path}")
    private String logListeningPath;

    @Autowired
    private Settings settings;

    /**
     * handle log file changed function.
     *
     * @param fileName file path
     */
    public void handleLogConfigChange(Path fileName) {
        try {
            // fileName is the bare entry name from a watch event, so it is joined to the listened
            // directory with the platform separator.
            Path filePath = Path.of(logListeningPath + File.separator + fileName.toString());
            String content = Files.readString(filePath);
            LogConfigDto logConfigDto = JsonUtil.fromJson(content, LogConfigDto.class);
            // A missing or empty level falls back to the INFO level; CRITICAL and WARNING,
            // ignoring case, are then rewritten to the ERROR and WARNING values of ValidLogLevel.
            if (StringUtil.isEmpty(logConfigDto.getLogLevel())) {
                logConfigDto.setLogLevel(ValidLogLevel.INFO.getLevel());
            }
            if (StringUtil.equalsIgnoreCaseAndEmpty(logConfigDto.getLogLevel(), "CRITICAL")) {
                logConfigDto.setLogLevel(ValidLogLevel.ERROR.getLevel());
            }
            if (StringUtil.equalsIgnoreCaseAndEmpty(logConfigDto.getLogLevel(), "WARNING")) {
                logConfigDto.setLogLevel(ValidLogLevel.WARNING.getLevel());
            }
            // The comparison ignores case, so a file level of "info" against a stored "INFO"
            // causes neither a logback change nor a settings write.
            if (!logConfigDto.getLogLevel().equalsIgnoreCase(settings.getString(SettingConfig.THOR_SERVER_LOG_LEVEL))) {
                updateLogbackLevel(logConfigDto.getLogLevel(), null);
                settings.setString(SettingConfig.THOR_SERVER_LOG_LEVEL, logConfigDto.getLogLevel());
            }
            // The path is kept only if it differs from savePath ignoring case, is not empty and is
            // not just the separator; otherwise savePath stays unchanged.
            if (!logConfigDto.getLogPath().equalsIgnoreCase(savePath) && !logConfigDto.getLogPath().isEmpty()
                    && !File.separator.equals(logConfigDto.getLogPath())) {
                savePath = logConfigDto.getLogPath();
            }
        } catch (IOException e) {
            log.error("Failed to dynamically update the log level:", e);
        } catch (HandleException e) {
            log.error("Failed to obtain the log context.");
        }
    }

    /**
     * update logback level function.
     */
    public static void updateLogbackLevel(String level, String packageName) throws HandleException {
        // Levels can only be set through a logback LoggerContext; with any other SLF4J binding
        // HandleException is thrown, which handleLogConfigChange logs.
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger root;
            if (StringUtil.isEmpty(packageName)) {
                root = loggerContext.getLogger("root");
            } else {
                root = loggerContext.getLogger(packageName);
            }
            // An empty packageName targets the root logger; Level.toLevel falls back to DEBUG for
            // a string logback does not recognize.
            root.setLevel(Level.toLevel(level));
        } else {
            throw new HandleException("logger context get failed!");
        }
    }
}
