package com.huawei.r2d2.be.server.websocket.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * <Guardian Agent Deploy Message>.
 */
@Data
@Builder
@AllArgsConstructor
public class GuardianDeployMessage {
    /**
     * guardian agent id
     */
    private String guardianId;

    /**
     * deploy information, include state of the server
     */
    private String message;

    /**
     * current deploy state
     */
    private String state;
}
