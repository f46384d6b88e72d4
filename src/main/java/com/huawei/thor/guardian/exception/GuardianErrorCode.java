/*
 * Enumerates every failure a guardian can report. Each one is bound to a message key and to the
 * module and process names that GuardianException.getErrorBodyCode joins into a prefix. The id
 * also serves as the default exception details when no other text is given. Lombok supplies the
 * getters, and the constants are grouped by process: Deploy, Session, Cmd, Attach, Sampling,
 * HeapDump and GcLog.
 */
package com.huawei.thor.guardian.exception;

import lombok.Getter;

/**
 * Guardian error codes. Each code carries a message key (id), a module and a process; the id is
 * the key looked up by Translator.toLocale.
 */
@Getter
public enum GuardianErrorCode {
    // deploy
    DEPLOY_NO_PKG_FOUND("deploy.no.pkg.found", "Guardian", "Deploy"),
    DEPLOY_PKG_CHECKSUM_INVALID("deploy.pkg.checksum.invalid", "Guardian", "Deploy"),
    DEPLOY_MEMORY_NOT_ENOUGH_FAILED("deploy.memory.not.enough.failed", "Guardian", "Deploy"),
    DEPLOY_SERVER_SUPPORT_CHECK_FAILED("deploy.server.support.check.failed", "Guardian", "Deploy"),
    DEPLOY_SERVER_NOT_SUPPORTED_FAILED("deploy.server.not.supported.failed", "Guardian", "Deploy"),
    DEPLOY_SCRIPTS_EXECUTION_LOCAL_FAILED("deploy.scripts.execution.local.failed", "Guardian", "Deploy"),
    DEPLOY_SCRIPTS_EXECUTION_REMOTE_FAILED("deploy.scripts.execution.remote.failed", "Guardian", "Deploy"),
    DEPLOY_SCRIPTS_EXECUTION_REMOTE_TIMEOUT("deploy.scripts.execution.remote.timeout", "Guardian", "Deploy"),
    DEPLOY_TRANSFER_CHANNEL_FAILED("deploy.transfer.channel.failed", "Guardian", "Deploy"),
    DEPLOY_TRANSFER_CHANNEL_FAILED_SSH_KEY("deploy.transfer.channel.failed.ssh.key", "Guardian", "Deploy"),
    DEPLOY_TRANSFER_CHANNEL_NOT_FOUND_OR_EXPIRED("deploy.transfer.channel.not.found.or.expired", "Guardian",
        "Deploy"),
    DEPLOY_TRANSFER_CHANNEL_CANNOT_GET_FINGERPRINT("deploy.transfer.channel.cannot.get.fingerprint", "Guardian",
        "Deploy"),
    /**
     * Grouped with Deploy and carries process Deploy, though its id has no deploy prefix.
     */
    CHANNEL_IS_NOT_OPENED("channel.is.not.opened", "Guardian", "Deploy"),

    // session and commands
    GUARDIAN_SESSION_NOT_FOUND("guardian.session.not.found", "Guardian", "Session"),
    GUARDIAN_SESSION_STATE_ERROR("guardian.session.state.error", "Guardian", "Session"),
    GUARDIAN_LIST_VMS_FAILED("guardian.list.vms.failed", "Guardian", "Cmd"),
    GUARDIAN_CMD_EXECUTION_FAILED("guardian.cmd.execution.failed", "Guardian", "Cmd"),
    GUARDIAN_CMD_EXECUTION_REMOTE_FAILED("guardian.cmd.execution.remote.failed", "Guardian", "Cmd"),
    GUARDIAN_CMD_RECEIVING_TIMEOUT("guardian.cmd.receiving.timeout", "Guardian", "Cmd"),
    /**
     * Its process is Cmd, so the error body code prefix is JavaPerf.Guardian.Cmd. with the
     * trailing dot.
     */
    RECEIVE_TOO_MANY_MESSAGE("receive.too.many.message", "Guardian", "Cmd"),

    // attach
    GUARDIAN_ATTACH_VM_FAILED("guardian.attach.vm.failed", "Guardian", "Attach"),
    GUARDIAN_ATTACH_VM_FAILED_BECAUSE_USER("guardian.attach.vm.failed.because.user", "Guardian", "Attach"),
    GUARDIAN_ATTACH_AGENT_FAILED_AGENT_NOT_READABLE("guardian.attach.agent.failed.agent.not.readable", "Guardian",
        "Attach"),
    GUARDIAN_ATTACH_AGENT_FAILED_AGENT_NOT_READABLE_CONTAINER(
        "guardian.attach.agent.failed.agent.not.readable.container", "Guardian", "Attach"),

    // sampling
    SAMPLING_DUMP_RECORDING_FAILED("sampling.dump.recording.failed", "Guardian", "Sampling"),
    /**
     * The id reads sampling.process.not.exist, which differs from the constant name; message
     * lookups go by the id.
     */
    SAMPLING_PROCESS_NOT_EXISTED("sampling.process.not.exist", "Guardian", "Sampling"),

    // heap dump
    HEAP_DUMP_DUMPING_FAILED("heap.dump.dumping.failed", "Guardian", "HeapDump"),

    // gc log
    GC_LOG_FILE_GET_FAILED("gc.log.file.get.failed", "Guardian", "GcLog"),
    GC_LOG_FILE_SIZE_EXCEED("gc.log.file.size.exceed", "Guardian", "GcLog"),
    GC_LOG_TRANSFER_FAILED("gc.log.transfer.failed", "Guardian", "GcLog");

    /**
     * Message key; GuardianException.create(code) also uses it as the exception details.
     */
    private final String id;

    /**
     * Every constant here uses Guardian as its module.
     */
    private final String module;

    /**
     * Last part of the error body code prefix, so Deploy gives JavaPerf.Guardian.Deploy.
     */
    private final String process;

    /**
     * Enum constructors are implicitly private; only the constants above create instances.
     */
    GuardianErrorCode(String id, String module, String process) {
        this.id = id;
        this.module = module;
        this.process = process;
    }
}
