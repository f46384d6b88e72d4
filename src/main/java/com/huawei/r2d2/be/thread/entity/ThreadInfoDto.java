/*
 * Serializable per-thread record with Lombok-generated accessors and builder; shares a stackId
 * field with StackInfoDto.
 */
package com.huawei.r2d2.be.thread.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ThreadInfoDto implements BaseEntity {
    private String name;

    private String prio;

    private String osPrio;

    /**
     * Boxed Doubles, so unset cpu and elapsed stay null.
     */
    private Double cpu;

    private Double elapsed;

    private String tid;

    private String nid;

    private String status;

    private String stackContext;

    private String threadAddress;

    private String threadText;

    private String stackId;

    private String type;
}
