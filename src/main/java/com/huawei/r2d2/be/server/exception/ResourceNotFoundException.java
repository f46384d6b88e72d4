/*
 * Raises HTTP 400 with RESOURCE_NOT_FOUND, passing the resource type's string form and the id as
 * extra arguments. A null resourceType throws NullPointerException during construction.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.dto.ResourceType;

import jakarta.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;

public class ResourceNotFoundException extends ThorException {
    private static final long serialVersionUID = 6507692996352136093L;

    public ResourceNotFoundException(@NotNull ResourceType resourceType, String resourceId) {
        super(HttpStatus.BAD_REQUEST, ErrorCode.RESOURCE_NOT_FOUND, resourceType.toString(), resourceId);
    }
}
