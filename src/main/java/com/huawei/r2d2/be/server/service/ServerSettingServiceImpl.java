/*
 * Serves the server's log settings. It lists the log files in the configured logging directory
 * with readable sizes, streams a chosen file to an HTTP response, and reads or changes the level
 * of the logback "root" logger at runtime. Reading the level first checks the cache in
 * UpdateLevelService, so a follow-general-configuration value wins over the live logger level.
 * Saving the level through Settings is separate from changing the live logger, so a caller that
 * wants both must call both changeServerLogLevel and changePropertyLogLevel.
 */
package com.huawei.r2d2.be.server.service;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.ServerLog;
import com.huawei.r2d2.be.server.dto.ServerLogLevel;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.entity.ValidLogLevel;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.log.service.UpdateLevelService;
import com.huawei.thor.util.FileExtUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ServerSettingServiceImpl implements ServerSettingService {
    /**
     * Logback's name for the warning level. getConfiguredServerLogLevel reports it to clients as
     * WARNING instead.
     */
    private static final String WARN = "WARN";
    /**
     * Size thresholds for getFileSize: below KIB a size is shown in bytes, below MIB in KiB, and
     * otherwise in MiB.
     */
    private static final int KIB = 1024;
    private static final int MIB = 1024 * KIB;
    private static final String WARNING = "WARNING";
    /**
     * "root" selects logback's root logger, so a level set here reaches every logger that inherits
     * its level.
     */
    private final String packageName = "root";

    @Autowired
    private ThorServerProperties thorServerProperties;

    @Autowired
    private Settings settings;

    @Autowired
    private FileService fileService;

    @Autowired
    private UpdateLevelService updateLevelService;

    @Override
    public ResourceCollection<ServerLog> getServerLogList() {
        // The logging-file property is used as a directory path here. Anything that is not an
        // existing directory fails with a DIRECTORY not-found error.
        File folder = new File(thorServerProperties.getLoggingFile());
        if (!folder.isDirectory()) {
            throw new ResourceNotFoundException(ResourceType.DIRECTORY, thorServerProperties.getLoggingFile());
        }
        File[] logs = folder.listFiles();
        // listFiles returns null on an I/O error. An empty directory is reported the same way, as
        // a missing FILE under that path.
        if (logs == null || logs.length == 0) {
            throw new ResourceNotFoundException(ResourceType.FILE, thorServerProperties.getLoggingFile());
        }
        // The size string is built for every entry, including ones the filter below drops.
        List<ServerLog> serverLogList = Arrays.stream(logs).map(file -> {
                    String fileName = file.getName();
                    String fileSize = getFileSize(file.length());
                    return new ServerLog(fileName, fileSize);
                })
                .filter(serverLog -> fileService.isValidFileName(serverLog.getFileName()
                        , "java_perf((\\.[1-2].log.zip)|(\\.log))"))
                .collect(Collectors.toList());

        return ResourceCollection.builder().members(serverLogList).build();
    }

    private String getFileSize(long fileLength) {
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.FLOOR);
        // Example: 1023 gives "1023 B". 1536 gives 1536/1024 = 1.5, shown as "1.50 KiB". With
        // FLOOR rounding, 2047 gives 1.999… shown as "1.99 KiB", never rounded up to "2.00".
        if (fileLength < KIB) {
            return fileLength + " B";
        } else if (fileLength < MIB) {
            return df.format(fileLength * 1.0 / KIB) + " KiB";
        } else {
            return df.format(fileLength * 1.0 / MIB) + " MiB";
        }
    }

    @Override
    public void changeServerLogLevel(ValidLogLevel level) {
        // When the SLF4J binding is not logback, the level is left unchanged and nothing is logged
        // or thrown.
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger logger = loggerContext.getLogger(packageName);
            // Level.toLevel falls back to DEBUG for a name it does not recognise.
            logger.setLevel(Level.toLevel(level.getLevel()));
            log.info("server log level has changed to {}", level);
        }
    }

    @Override
    public ServerLogLevel getConfiguredServerLogLevel() {
        // A cached follow-general-configuration value is returned as-is, before the live logger is
        // consulted.
        if (ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.getLevel().equals(updateLevelService.getLogLevelCache())) {
            return new ServerLogLevel(ValidLogLevel.FOLLOW_GENERAL_CONFIGURATION.getLevel());
        }
        if (LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger logger = loggerContext.getLogger(packageName);
            // getEffectiveLevel is used, so an inherited level is reported too. Only WARN is
            // renamed; other levels keep logback's names.
            if (logger.getEffectiveLevel().toString().equals(WARN)) {
                return new ServerLogLevel(WARNING);
            }
            return new ServerLogLevel(logger.getEffectiveLevel().toString());
        }
        log.error("failed to get currently configured level. error: {}", "LoggerFactory.getILoggerFactory()" +
                " is not LoggerContext");
        // Reached only when the logger factory is not logback's LoggerContext.
        throw new ThorException(null, HttpStatus.INTERNAL_SERVER_ERROR, null, null);
    }

    @Override
    public ResourceCollection<?> getAllSupportedLevels() {
        // Lists every ValidLogLevel constant, in declaration order.
        return ResourceCollection.builder().members(Arrays.asList(ValidLogLevel.values())).build();
    }

    @Override
    public void downloadServerLog(String name, HttpServletResponse response) {
        // The file is resolved by name against the logging directory used by getServerLogList.
        FileExtUtils.downloadFile(thorServerProperties.getLoggingFile(), name, response);
    }

    @Override
    public void changePropertyLogLevel(ValidLogLevel level) {
        // Stores only the setting, under THOR_SERVER_LOG_LEVEL. The live logger level is not
        // changed here.
        settings.setString(SettingConfig.THOR_SERVER_LOG_LEVEL, level.getLevel());
        log.info("server log level has been changed to {}", level);
    }
}
