/*
 * Request body of one limit; the two limits are Integer, so a value not sent stays null and can be
 * told apart from 0.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's limit on a kind of collection: how often it may run and how many records it keeps. A
 * missing value takes the default or the stored one.
 */
@Data
@NoArgsConstructor
public class LimitationParam {
    private long id;

    private String limitationType;

    private Integer limitationTimes;

    private Integer limitationRecords;
}
