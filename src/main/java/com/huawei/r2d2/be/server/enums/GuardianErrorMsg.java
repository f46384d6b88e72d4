/*
 * Turns raw failure text from guardian deployment and remote script runs into dotted cause keys by
 * substring matching. Each constant pairs a fragment to look for with the key to report.
 * getErrorCause walks the constants in declaration order and returns the key of the first fragment
 * it finds, so the order of the list decides which cause wins.
 */
package com.huawei.r2d2.be.server.enums;

import java.util.Optional;

import lombok.Getter;

/**
 * guardian error msg
 *
 */
@Getter
public enum GuardianErrorMsg {
    AUTH_FAILED("No more authentication methods available", "auth.fail"),
    NO_SPACE_LEFT("space left on device", "no.space.left.on.device"),
    DEPLOY_MEMORY_NOT_ENOUGH_FAILED("deploy.memory.not.enough.failed", "deploy.memory.not.enough.failed"),
    DEPLOY_SERVER_SUPPORT_CHECK_FAILED("deploy.server.support.check.failed", "deploy.server.support.check.failed"),
    DEPLOY_SERVER_NOT_SUPPORTED_FAILED("deploy.server.not.supported.failed", "deploy.server.not.supported.failed"),
    RECEIVE_MESSAGE_FAILED("Received message is too long", "receive.too.many.message.failed"),
    CHANNEL_NOT_OPENED("channel.is.not.opened", "channel.is.not.opened"),
    TARGET_SERVER_NOT_REACHABLE("target.server.is.not.reachable", "target.server.is.not.reachable"),
    /**
     * Script and file fragments match wherever they appear in the text. For example, a message
     * such as "bash: /root/.bashrc: Permission denied" contains bashrc and maps to
     * bashrc.execution.failed.
     */
    CHECK_SCRIPTS_FAILED("checkNetwork.sh", "check.scripts.execution.remote.failed"),
    BASHRC_FAILED("bashrc", "bashrc.execution.failed"),
    UNDEPLOY_SCRIPTS_FAILED("scripts/guardian/undeploy.sh", "undeploy.scripts.execution.remote.failed"),
    TARGET_SERVER_NOT_SUPPORT("preDeploy error:13", "target.server.is.not.supported"),
    JDK_VERSION_EARLY("preDeploy error:5", "the.jdk.version.is.too.early"),
    JAVA_HOME_INVALID("preDeploy error:6", "java.home.invalid"),
    DEPLOY_GUARDIAN_DEPENDENCY_FAILED("preDeploy error:7", "deploy.guardian.dependency.incomplete"),
    MISSING_FILE_TOOLS("preDeploy error:8", "missing.file.tools.jar"),
    JCMD_FILE_NOT_FOUND("preDeploy error:9", "none.executable.jcmd"),
    BASIC_SOFTWARE_CHECK_FAILED("preDeploy error:10", "basic.software.check.failed"),
    MISSING_FILE_LIBATTACH("preDeploy error:11", "missing.file.libattach.so"),
    EXEC_JAVA_VERSION_FAIL("preDeploy error:12", "exec.java.version.fail"),
    DEPLOY_SCRIPTS_FAILED("scripts/guardian/deploy.sh", "deploy.scripts.execution.remote.failed");

    /**
     * Case-sensitive fragment searched for inside the error text.
     */
    private String errorWord;

    /**
     * Key reported when the fragment is found.
     */
    private String cause;

    GuardianErrorMsg(String errorWord, String cause) {
        this.errorWord = errorWord;
        this.cause = cause;
    }

    public static Optional<String> getErrorCause(String errorWord){
        for (GuardianErrorMsg guardianErrorMsg : GuardianErrorMsg.values()) {
            // Matching is a plain contains check, so the first listed constant whose fragment
            // appears wins. Text that mentions both checkNetwork.sh and bashrc yields
            // check.scripts.execution.remote.failed. A null errorWord throws NullPointerException
            // here.
            if (errorWord.contains(guardianErrorMsg.getErrorWord())) {
                // Every constant has a non-null cause, so a match always gives a present Optional.
                // For instance, text containing "preDeploy error:7" gives
                // deploy.guardian.dependency.incomplete.
                return Optional.ofNullable(guardianErrorMsg.getCause());
            }
        }
        // Reached when no fragment occurs, for example on an empty string; the caller decides the
        // fallback.
        return Optional.empty();
    }
}
