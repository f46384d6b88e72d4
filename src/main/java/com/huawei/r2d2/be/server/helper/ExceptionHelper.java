/*
 * Turns a GuardianException whose details contain the attach-failed-because-user error id into a
 * ThorException with JVM_ATTACH_ERROR and EXPECTATION_FAILED. Any other exception returns without
 * throwing.
 */
package com.huawei.r2d2.be.server.helper;

import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;

import java.util.Arrays;

import org.springframework.http.HttpStatus;

public class ExceptionHelper {
    private ExceptionHelper() {
    }

    public static void handleException(GuardianException exception, String pid, String processorName) {
        String details = exception.getDetails();
        if (details.contains(GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER.getId())) {
            // The details are split on colons, and the second segment is used twice after the
            // processor name and pid as message arguments; details with no colon throw nothing.
            String[] detailsErrors = details.split(":");
            if (detailsErrors.length > 1) {
                throw new ThorException(ErrorCode.JVM_ATTACH_ERROR, HttpStatus.EXPECTATION_FAILED,
                    null, Arrays.asList(processorName, pid, detailsErrors[1], detailsErrors[1]));
            }
        }
    }
}
