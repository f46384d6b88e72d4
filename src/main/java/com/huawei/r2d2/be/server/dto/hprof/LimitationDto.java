/*
 * Pairs current times and records limits with their defaults; Lombok generates accessors, builder
 * and constructors.
 */
package com.huawei.r2d2.be.server.dto.hprof;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分析次数与记录数限制数据类。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LimitationDto {

    /**
     * Primitive long, so it reads 0 rather than null when unset.
     */
    private long id;

    private String thorUserId;

    private String limitationType;

    private Integer limitationTimes;

    private Integer limitationRecords;

    private Integer defaultLimitationTimes;

    private Integer defaultLimitationRecords;
}
