/*
 * Serializable record pairing a tid with a monitor id, name and status; Lombok generates accessors
 * and builder.
 */
package com.huawei.r2d2.be.thread.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ThreadMonitorRelationDto implements BaseEntity {
    private String tid;

    private String monitorId;

    private String monitorName;

    private String status;
}
