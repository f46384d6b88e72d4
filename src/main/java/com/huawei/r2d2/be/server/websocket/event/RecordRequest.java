package com.huawei.r2d2.be.server.websocket.event;

import lombok.Data;

/**
 * RecordRequest is a request for reading one record type of a finished recording
 *
 */
@Data
public class RecordRequest {
    /**
     * recording id
     */
    private String recordId;

    /**
     * name of a RecordType
     */
    private String recordType;

    /**
     * client id, part of the reply topic
     */
    private String uuid;
}
