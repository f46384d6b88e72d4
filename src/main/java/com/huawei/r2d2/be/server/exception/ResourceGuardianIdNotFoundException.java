/*
 * Raises HTTP 400 with RESOURCE_GUARDIAN_ID_NOT_FOUND, passing the resource type's toString and
 * the id as extra arguments. A null resourceType throws NullPointerException before the superclass
 * constructor runs.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.dto.ResourceType;

import jakarta.validation.constraints.NotNull;

import org.springframework.http.HttpStatus;

public class ResourceGuardianIdNotFoundException extends ThorException {
    private static final long serialVersionUID = 5641290288298639090L;

    public ResourceGuardianIdNotFoundException(@NotNull ResourceType resourceType, String resourceId) {
        super(HttpStatus.BAD_REQUEST, ErrorCode.RESOURCE_GUARDIAN_ID_NOT_FOUND, resourceType.toString(), resourceId);
    }
}
