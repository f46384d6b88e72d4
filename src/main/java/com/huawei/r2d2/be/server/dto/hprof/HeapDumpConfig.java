package com.huawei.r2d2.be.server.dto.hprof;

import com.huawei.r2d2.be.server.websocket.event.ProfileRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Request to dump the heap of a JVM; vid, sid and path are filled in by the server.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class HeapDumpConfig extends ProfileRequest {
    /**
     * Process id of the JVM on the guardian's host
     */
    private String vid;

    /**
     * Recording id, also the name of the dump file
     */
    private String sid;

    /**
     * Folder of the recording
     */
    private String path;
}
