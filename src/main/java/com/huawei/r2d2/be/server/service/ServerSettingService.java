/*
 * Declares server log operations: listing log files, reading the configured level, changing the
 * level through two separate methods, listing supported levels, and downloading a named log file
 * through the given HTTP response.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ServerLog;
import com.huawei.r2d2.be.server.dto.ServerLogLevel;
import com.huawei.r2d2.be.server.entity.ValidLogLevel;

import jakarta.servlet.http.HttpServletResponse;

public interface ServerSettingService {
    ResourceCollection<ServerLog> getServerLogList();

    void changeServerLogLevel(ValidLogLevel logLevel);

    ServerLogLevel getConfiguredServerLogLevel();

    ResourceCollection<?> getAllSupportedLevels();

    void downloadServerLog(String logFilename, HttpServletResponse response);

    void changePropertyLogLevel(ValidLogLevel logLevel);
}
