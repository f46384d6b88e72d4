/*
 * Checks, after an attach failure, whether the target process belongs to a different user than the
 * guardian, and if so throws a user error that carries the owner's name. It runs ps without going
 * through a thread pool, reads the owner from the output and compares it with
 * PermissionUtil.GUARDIAN_START_USER.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.cmd.CmdExecutor;
import com.huawei.thor.guardian.cmd.CmdResponse;
import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;

import java.util.Arrays;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns attach failures caused by the owner of the target process into user errors.
 */
@Slf4j
public final class ExceptionThrowUtils {
    private ExceptionThrowUtils() {
    }

    /**
     * Throws GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER when the process belongs to another user than the
     * guardian. The details read "<error id>:<owner>", the owner being what the server shows. Returns
     * when the owner is the guardian user or cannot be found.
     *
     * @param pid target process id
     */
    public static void throwUserException(String pid) {
        // The user= format prints only the owner column with an empty header, so the trimmed
        // output is the bare user name.
        Optional<CmdResponse> response = CmdExecutor.executeCommandNoUsedThreadPool(
                Arrays.asList("ps", "-o", "user=", "-p", pid));
        // Any failure to run ps ends the check quietly and leaves the caller to throw its own
        // generic attach error, for example a nonzero exit because the process has already gone.
        if (!response.isPresent() || response.get().getExit() != 0 || response.get().getResult() == null) {
            return;
        }
        String owner = response.get().getResult().trim();
        // An empty owner, or the guardian's own user, is not a permission problem.
        if (owner.isEmpty() || owner.equals(PermissionUtil.GUARDIAN_START_USER)) {
            return;
        }
        log.warn("process {} is started by user {}, the guardian by {}", pid, owner, PermissionUtil.GUARDIAN_START_USER);
        GuardianErrorCode code = GuardianErrorCode.GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER;
        throw new GuardianException(code.getId() + ":" + owner, code);
    }
}
