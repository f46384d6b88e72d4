/*
 * Serializable stack record; Lombok generates accessors, equals, hashCode, toString and a builder.
 */
package com.huawei.r2d2.be.thread.entity;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StackInfoDto implements BaseEntity {
    private String stackId;

    private String callStack;

    private String status;

    /**
     * Boxed Integer, so it stays null if the builder never sets it.
     */
    private Integer quantity;

    private List<String> tids;
}
