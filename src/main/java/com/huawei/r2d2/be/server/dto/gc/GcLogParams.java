package com.huawei.r2d2.be.server.dto.gc;

import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * GcLogParams
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class GcLogParams extends ProfileRequest {
    /**
     * 关联的 gc 日志 id
     */
    private String gcLogId;
}
