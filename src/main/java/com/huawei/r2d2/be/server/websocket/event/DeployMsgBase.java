/*
 * Bundles a guardian id, user, deploy state, Spring messaging template and locale into one Lombok
 * value object with getters, setters, a builder and an all-arguments constructor.
 */
package com.huawei.r2d2.be.server.websocket.event;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * <Guardian Agent Deploy Message Base>.
 */
@Data
@Builder
@AllArgsConstructor
public class DeployMsgBase {
    /**
     * Guardian id
     */
    private String guardianId;

    /**
     * current user
     */
    private ThorUserDetails user;

    /**
     * current deploy state
     */
    private GuardianDeployState deployState;

    /**
     * messagingTemplate
     */
    private SimpMessagingTemplate messagingTemplate;

    /**
     * No default is set, so the builder leaves it null unless one is supplied.
     */
    private Locale locale;
}
