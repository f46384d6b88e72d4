/*
 * Carries logging settings (reload flag, backup count, file, header format, level, path, size) as
 * plain strings, with Lombok generating accessors, equality, toString and a builder.
 */
package com.huawei.r2d2.be.server.log.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LogConfigDto {

    // 自动重载
    private String autoReload;

    // 备份数量
    private String backupCount;

    // 日志文件
    private String logFile;

    // 日志头格式
    private String logHeaderFormat;

    // 日志等级
    private String logLevel;

    // 日志路径
    private String logPath;

    // 日志大小
    private String logSize;

}
