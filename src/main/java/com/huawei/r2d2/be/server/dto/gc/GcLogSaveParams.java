package com.huawei.r2d2.be.server.dto.gc;

import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * GcLogSaveParams: request body for saving a parsed gc log.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class GcLogSaveParams {
    /**
     * 解析完成的 gc 日志 id
     */
    private String gcLogId;

    /**
     * 保存名称，服务端按文件名规则校验
     */
    private String logName;

    /**
     * 备注，与记录的备注列同长
     */
    @Size(max = 1024)
    private String comment;

    /**
     * 目标机器 ip
     */
    private String ip;
}
