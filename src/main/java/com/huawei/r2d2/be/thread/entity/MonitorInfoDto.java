/*
 * Serializable monitor id and name, with Lombok-generated accessors, equality and builder.
 */
package com.huawei.r2d2.be.thread.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MonitorInfoDto implements BaseEntity {
    private String monitorId;

    private String monitorName;
}
