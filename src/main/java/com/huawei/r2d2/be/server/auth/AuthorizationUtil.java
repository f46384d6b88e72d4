/*
 * Answers per-guardian permission checks for the current security principal, loading the guardian
 * by id where needed. Read and delete share one check that lets admins through without a lookup;
 * update has no admin shortcut. Every path ends in hasPermission, which returns true or throws a
 * forbidden ThorException. A missing guardian raises ResourceGuardianIdNotFoundException, so these
 * methods never return false.
 */
package com.huawei.r2d2.be.server.auth;

import com.huawei.r2d2.be.server.auth.http.SecurityContextHolderWrapper;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.entity.Daemon;
import com.huawei.r2d2.be.server.enums.ResourceNameEnum;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceGuardianIdNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.repository.GuardianRepository;
import com.huawei.r2d2.be.server.service.PermissionSettingService;
import com.huawei.r2d2.be.server.util.Translator;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationUtil {
    @Autowired
    private GuardianRepository guardianRepository;

    @Autowired
    private PermissionSettingService permissionSettingService;

    /**
     * Check guardian update permission.
     *
     * @param guardianId guardian id.
     * @return permission.
     */
    public boolean guardianUpdatePermission(String guardianId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        Optional<Daemon> guardian = guardianRepository.findById(guardianId);

        // There is no admin shortcut here, so an admin who does not own the guardian passes only
        // if the resource permission setting allows it.
        return guardian.map(theGuardian -> hasPermission(user, theGuardian))
                .orElseThrow(() -> new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId));
    }

    /**
     * Check guardian read permission.
     *
     * @param guardianId guardian id.
     * @return permission.
     */
    public boolean guardianReadPermission(String guardianId) {
        return hasReadAndDeletePermission(guardianId);
    }

    /**
     * Check guardian delete permission.
     *
     * @param guardianId guardian id.
     * @return permission.
     */
    public boolean guardianDeletePermission(String guardianId) {
        return hasReadAndDeletePermission(guardianId);
    }

    /**
     * if user has permission of guardian update.
     *
     * @param guardian entity.
     * @return permission.
     */
    public boolean guardianUpdatePermission(Daemon guardian) {
        // The guardian is already loaded, so there is no repository lookup and no not-found
        // exception on this path.
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        return hasPermission(user, guardian);
    }

    private boolean hasReadAndDeletePermission(String guardianId) {
        ThorUserDetails user = SecurityContextHolderWrapper.getPrincipal();

        // Admins return before the lookup, so an admin asking about an unknown id gets true rather
        // than a not-found exception.
        if (user.isAdmin()) {
            return true;
        }

        // Non-admins need the guardian to exist; a missing id throws instead of returning false.
        Optional<Daemon> guardian = guardianRepository.findById(guardianId);

        return guardian
                .map(theGuardian -> hasPermission(user, theGuardian))
                .orElseThrow(() -> new ResourceGuardianIdNotFoundException(ResourceType.GUARDIAN, guardianId));
    }

    private boolean hasPermission(ThorUserDetails userDetails, Daemon guardian) {
        // to check if the user has permission to operate the guardian
        if (!permissionSettingService.checkResourcePermission(ResourceNameEnum.GUARDIAN.getName())
                && !userDetails.getId().equals(guardian.getOwnerId())) {
            // Refused only when both tests fail: the guardian resource permission check is false
            // and the user id differs from the owner id. For example, user "u1" on a guardian
            // owned by "u2" with the setting off is forbidden, but the same user passes if the
            // setting is on.
            throw new ThorException(
                    ErrorCode.FORBIDDEN,
                    HttpStatus.FORBIDDEN,
                    Translator.toLocale(ErrorCode.FORBIDDEN.getId()));
        }

        // Reached only when access is allowed, so the result is always true.
        return true;
    }
}
