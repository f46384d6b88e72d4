/*
 * Builds guardian install and uninstall failures as HTTP 400 through static factories around a
 * private constructor. Factories that take a Throwable copy its message. The string factories
 * first translate a message key through Translator, optionally with arguments. The name-error
 * factory passes its text through untranslated.
 */
package com.huawei.r2d2.be.server.exception;

import com.huawei.r2d2.be.server.util.Translator;

import java.util.List;

import org.springframework.http.HttpStatus;

public class RemoteGuardianException extends ThorException {
    private static final long serialVersionUID = 2147916965735133006L;

    /**
     * Private so that every instance comes from a factory, which fixes the status and error-code
     * pair.
     */
    private RemoteGuardianException(ErrorCode code, HttpStatus statusCode, String message) {
        super(statusCode, code, message);
    }

    /**
     * cause must be non-null because getMessage is called on it; the message it returns may itself
     * be null.
     */
    public static RemoteGuardianException guardianUninstallFailure(Throwable cause) {
        return new RemoteGuardianException(ErrorCode.UNINSTALL_GUARDIAN_FAILURE, HttpStatus.BAD_REQUEST,
            cause.getMessage());
    }

    public static RemoteGuardianException guardianInstallFailure(Throwable cause) {
        return new RemoteGuardianException(ErrorCode.INSTALL_GUARDIAN_FAILURE, HttpStatus.BAD_REQUEST,
            cause.getMessage());
    }

    /**
     * cause is a message key rather than display text, and it is localised before it becomes the
     * message.
     */
    public static RemoteGuardianException guardianInstallFailure(String cause) {
        return new RemoteGuardianException(ErrorCode.INSTALL_GUARDIAN_FAILURE, HttpStatus.BAD_REQUEST,
            Translator.toLocale(cause));
    }

    /**
     * args go to Translator.toLocale along with the key, the same way DiscSpaceException supplies
     * its usage figures.
     */
    public static RemoteGuardianException guardianInstallFailure(String cause, List<?> args) {
        return new RemoteGuardianException(ErrorCode.INSTALL_GUARDIAN_FAILURE, HttpStatus.BAD_REQUEST,
            Translator.toLocale(cause, args));
    }

    public static RemoteGuardianException guardianUninstallWithPasswordErrorFailure(Throwable cause) {
        return new RemoteGuardianException(
            ErrorCode.UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD,
            HttpStatus.BAD_REQUEST, cause.getMessage());
    }

    /**
     * Reuses the password-error code for a name error and sends cause as the message without
     * translation.
     */
    public static RemoteGuardianException guardianNameErrorFailure(String cause) {
        return new RemoteGuardianException(
            ErrorCode.UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD,
            HttpStatus.BAD_REQUEST, cause);
    }
}
