/*
 * Raises HTTP 409 with RESOURCE_ALREADY_EXIST, passing the resource type and id to ThorException
 * as two extra arguments.
 */
package com.huawei.r2d2.be.server.exception;

import org.springframework.http.HttpStatus;

public class ResourceAlreadyExistException extends ThorException {
    private static final long serialVersionUID = 8649487785503044358L;

    public ResourceAlreadyExistException(String resourceType, String resourceId) {
        super(HttpStatus.CONFLICT, ErrorCode.RESOURCE_ALREADY_EXIST, resourceType, resourceId);
    }
}
