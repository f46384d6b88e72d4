/*
 * Gives static access to the user of the current request, taken from the thread's Spring Security
 * context. Only principals of type ThorUserDetails are returned.
 */
package com.huawei.r2d2.be.server.auth.http;

import com.huawei.r2d2.be.server.dto.ThorUserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads the signed-in user of the current request from the security context.
 */
public final class SecurityContextHolderWrapper {
    private SecurityContextHolderWrapper() {
    }

    /**
     * <p>getPrincipal.</p>
     *
     * @return the authenticated user, or null when the request is not authenticated
     */
    public static ThorUserDetails getPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication, or a principal of any other type, returns null instead of
        // throwing, so callers must check for null.
        if (authentication != null && authentication.getPrincipal() instanceof ThorUserDetails) {
            return (ThorUserDetails) authentication.getPrincipal();
        }
        return null;
    }
}
