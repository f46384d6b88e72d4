package com.huawei.r2d2.be.server.websocket.event;

import lombok.Data;

/**
 * ProfileRequest is a request for collecting ProfileEvent
 *
 */
@Data
public class ProfileRequest {
    /**
     * Guardian ID used for JVM matching
     */
    protected String guardianId;

    /**
     * Physical guardian ID
     */
    private String physicalGuardianId;

    /**
     * Physical guardian ID in escaped form
     */
    private String escapedPhysicalGuardianId;

    private String jvmId;
    private String lvmid;
    /**
     * A primitive, so a request that never sets it carries 0.
     */
    private int threshold;
}
