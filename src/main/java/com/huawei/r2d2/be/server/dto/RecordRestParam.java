/*
 * Request body filled through Lombok setters; nodeId is an int, so a request without it reads as
 * node 0.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of one stack trace tree node of a recording's event type.
 */
@Data
@NoArgsConstructor
public class RecordRestParam {
    private String recordId;

    private String recordType;

    private String index;

    private int nodeId;

    private String expandType;

    private String key;
}
