/*
 * Catalogues the application's error codes, each bundling a message key, a module label and a
 * process label. Exceptions pick a constant when they are built. DiscSpaceException passes getId()
 * to Translator.toLocale to produce localised text. getFormatCodeStr derives a dotted external
 * code from the module, the process and the constant's own name. Constants are grouped only by
 * comments; nothing enforces that ids are unique or that labels follow the grouping.
 */
package com.huawei.r2d2.be.server.exception;

import java.util.Locale;

public enum ErrorCode {
    // common
    UNKNOWN_ERROR("unknown.error", "Common", "ProfileCmd"),
    FORBIDDEN("permission.deny", "Common", "ProfileCmd"),
    RESOURCE_NOT_FOUND("resource.not.found", "Common", "ProfileCmd"),
    /**
     * Shares the id resource.not.found with RESOURCE_NOT_FOUND, so both produce the same message
     * text. Their formatted codes still differ through the constant name.
     */
    RESOURCE_GUARDIAN_ID_NOT_FOUND("resource.not.found", "Common", "ProfileCmd"),
    CONFLICT("operation.conflict", "Common", "ProfileCmd"),
    RESOURCE_ALREADY_EXIST("resource.already.exists", "Common", "ProfileCmd"),
    RESET_INIT_PASSWORD("reset.init.password", "Common", "ProfileCmd"),
    BAD_REQUEST("bad.request", "Common", "ProfileCmd"),

    /**
     * Restful entries carry module Restful and process Request, giving codes such as
     * JavaPerf.Restful.Request.HttpMessageNotReadable.
     */
    HTTP_MESSAGE_NOT_READABLE("http.message.not.readable", "Restful", "Request"),
    METHOD_ARGUMENT_TYPE_MISMATCH("method.argument.type.mismatch", "Restful", "Request"),
    BAD_CREDENTIALS_EXCEPTION("bad.credentials.exception", "Restful", "Request"),

    // HeapDump
    HEAP_DUMP_PARSE_ERROR("heap.dump.parse.error", "HeapDump", "Profiling"),
    HEAP_DUMP_SNAPSHOT_ONLY_SAVE_ONCE("heap.dump.snapshot.save.failed", "HeapDump", "Profiling"),
    HEAP_DUMP_RECORDING_ONLY_SAVE_ONCE("heap.dump.recording.save.failed", "HeapDump", "Profiling"),
    /**
     * Its process label is the lowercase heapdump and is used verbatim, giving
     * JavaPerf.Profiling.heapdump.HeapDumpRecordingFolderCreateFailed.
     */
    HEAP_DUMP_RECORDING_FOLDER_CREATE_FAILED("heap.dump.recording.folder.create.failed", "Profiling", "heapdump"),
    PROFILING_JVM_RUNNING_CONTAINER_ERROR("profiling.jvm.running.container.error", "Profiling", "Profiling"),
    SAMPLING_JVM_RUNNING_CONTAINER_ERROR("sampling.jvm.running.container.error", "Profiling", "Sampling"),
    PROFILING_AGENT_NET_CONNECT_FAILED_ERROR("profiling.agent.net.connect.failed.error", "Profiling", "Profiling"),

    // GcLog
    GC_LOG_RECORDING_FOLDER_CREATE_FAILED("gc.log.recording.folder.create.failed", "Profiling", "GcLog"),
    GC_LOG_PARSE_ERROR("gc.log.parse.error", "Profiling", "GcLog"),
    GC_LOG_PARSE_BUSY("gc.log.parse.busy.service", "Profiling", "GcLog"),
    GC_LOG_RECORDING_ONLY_SAVE_ONCE("gc.log.recording.save.failed", "Profiling", "GcLog"),
    GC_LOG_PHASE_ERROR("gc.log.phase.error", "Profiling", "GcLog"),
    GC_LOG_UPLOAD_PARSE_ERROR("gc.log.upload.parse.error", "Profiling", "GcLog"),

    //ThreadDump
    OVER_THREAD_DUMP_MAX_COUNT("over.thread.dump.max.count", "Profiling", "ThreadDump"),
    THREAD_DUMP_RECORDING_ONLY_SAVE_ONCE("thread.dump.recording.save.failed", "Profiling", "ThreadDump"),
    /**
     * Although listed among the ThreadDump entries, its labels are Common and Config, so its code
     * is JavaPerf.Common.Config.ObtainLockFailed.
     */
    OBTAIN_LOCK_FAILED("update.setting.failed", "Common", "Config"),
    THREAD_DUMP_PARSE_ERROR("thread.dump.parse.error", "Profiling", "ThreadDump"),
    THREAD_DUMP_FILE_NOT_EXIT("thread.dump.file.not.exit", "Profiling", "ThreadDump"),

    // Common
    ARGUMENT_CHECK_FAILED("argument.check.failed", "Common", "ArgumentCheck"),
    PROFILING_REACH_LIMIT("profiling.reach.limit", "Profiling", "Profiling"),
    PROFILING_REACH_PER_USER_LIMIT("profiling.by.same.user.reach.limit", "Profiling", "Profiling"),
    SAMPLING_REACH_LIMIT("sampling.reach.limit", "Profiling", "Sampling"),
    SAMPLING_REACH_PER_GUARDIAN_LIMIT("sampling.in.same.guardian.reach.limit", "Guardian", "Sampling"),

    // Guardian
    INSTALL_GUARDIAN_FAILURE("install.guardian.failure", "Guardian", "Install"),
    /**
     * Labelled Common and ProfileCmd rather than Guardian and Uninstall. RemoteGuardianException
     * uses it for both password failures and name failures.
     */
    UNINSTALL_GUARDIAN_FAILURE_WITH_ERROR_PASSWORD("install.guardian.failure.password.error", "Common", "ProfileCmd"),
    UNINSTALL_GUARDIAN_FAILURE("uninstall.guardian.failure", "Guardian", "Uninstall"),
    SSH_MAX_CHECK_CONNECT("ssh.max.check.connect", "Guardian", "Connect"),

    // Common
    JVM_TERMINATED("jvm.terminated", "Common", "ProfileCmd"),
    RECODING_PARSE_ERROR("recording.parse.error", "Common", "ProfileCmd"),
    JVM_HEAP_PARSE_ERROR("jvm.heap.dump.parse.error", "Profiling", "Profiling"),
    JVM_ATTACH_ERROR("jvm.attach.error", "Common", "Common"),
    ADMIN_REMOVE_GUARDIAN("admin.remove.guardian", "Guardian", "Uninstall"),
    RECORDING_ALREADY_FINISHED("recording.already.finished", "Guardian", "Sampling"),
    RECORDING_CANNOT_DEAL("recording.cannot.deal", "Guardian", "Sampling"),

    // Insufficient
    DISC_SPACE_INSUFFICIENT_ERROR("disc.space.insufficient.error", "Common", "Insufficient"),
    WORKING_SPACE_INSUFFICIENT_ERROR("working.space.insufficient.error", "Common", "Insufficient"),
    WORKING_SPACE_INSUFFICIENT("working.space.insufficient", "Common", "Insufficient"),

    // WorkingKey
    UPDATE_WORKING_KEY_FAILURE("update.failure","WorkingKey","Update"),
    ALREADY_UPDATE_WORKING_KEY("already.update.workingkey","WorkingKey","Update"),
    OLD_WORKING_KEY_USING("old.workingkey.isusing","WorkingKey","Update"),

    // Upload
    FILE_TYPE_INVALID("file.type.error", "Upload", "Recording"),
    HEAP_FILE_TYPE_INVALID("heap.dump.file.type.error", "Upload", "Recording"),
    THREAD_FILE_TYPE_INVALID("thread.dump.file.type.error", "Upload", "Recording"),

    NAME_INVALID("recording.name.invalid", "Upload", "Recording"),
    HEAP_NAME_INVALID("heap.dump.recording.name.invalid", "Upload", "Recording"),
    REPORT_NAME_INVALID("report.recording.name.invalid", "Upload", "Recording"),

    DISK_SPACE_NOT_ENOUGH("disk.space.not.enough", "Upload", "Recording"),

    RECORDING_SIZE_LIMIT("recording.size.exceeds.limit", "Upload", "Recording"),
    HEAP_SIZE_LIMIT("heap.dump.recording.size.exceeds.limit", "Upload", "Recording"),
    ADMIN_HEAP_SIZE_LIMIT("admin.heap.dump.recording.size.exceeds.limit", "Upload", "Recording"),
    THREAD_SIZE_LIMIT("thread.dump.recording.size.exceeds.limit", "Upload", "Recording"),
    THREAD_RECORDING_REACH_LIMIT("thread.dump.reach.max.recording.limit", "Upload", "Recording"),
    HEAP_RECORDING_REACH_LIMIT("heap.dump.reach.max.recording.limit", "Upload", "Recording"),
    GC_LOG_REACH_LIMIT("gc.log.reach.max.recording.limit", "Upload", "Recording"),
    RECORDING_REACH_LIMIT("reach.max.recording.limit", "Upload", "Recording"),
    GC_LOG_EXTENSION_LIMIT("gc.log.extension.limit", "Upload", "Recording"),

    /**
     * The hotspot entries use module Hotspot with process Profiling, the reverse of the order used
     * by the HeapDump entries.
     */
    HOTSPOT_DISASSEMBLE_KERNEL("hotspot.disassemble.kernel.error", "Hotspot", "Profiling"),
    HOTSPOT_ANALYSIS_METHOD("hotspot.analysis.method", "Hotspot", "Profiling"),
    HOTSPOT_ANALYSIS_CLASSNAME("hotspot.analysis.classname", "Hotspot", "Profiling"),
    HOTSPOT_DISASSEMBLE_QUERY_NEXT("hotspot.disassemble.query.next", "Hotspot", "Profiling"),
    HOTSPOT_DISASSEMBLE_QUERY_PREV("hotspot.disassemble.query.prev", "Hotspot", "Profiling"),

    // sql error.
    EXCEPTION_SQL_CRITICAL_ERROR("exception.sql.critical.error", "Common", "database"),

    //deploy ssh
    DEPLOY_SSH_FILE_NOT_FOUND("deploy.ssh.file.not.found","Guardian","Deploy"),
    DEPLOY_SSH_PASSWORD_FREE_ERROR("deploy.ssh.password.free.error","Guardian","Deploy"),

    KUBECTL_ERROR("check.kubectl.config.fail", "Common", "ProfileCmd");

    /**
     * Message key, such as the one DiscSpaceException hands to Translator.toLocale.
     */
    private final String id;
    /**
     * First label after the JavaPerf prefix in the formatted code.
     */
    private final String module;
    /**
     * Second label, placed between the module and the PascalCase constant name.
     */
    private final String process;

    ErrorCode(String id, String module, String process) {
        this.id = id;
        this.module = module;
        this.process = process;
    }

    public String getModule() {
        return module;
    }

    public String getProcess() {
        return process;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds JavaPerf.module.process.Name, where Name is the constant name in PascalCase. For
     * RESOURCE_NOT_FOUND, the pieces RESOURCE, NOT and FOUND become ResourceNotFound, giving
     * JavaPerf.Common.ProfileCmd.ResourceNotFound.
     */
    public String getFormatCodeStr() {
        StringBuilder stringBuilder = new StringBuilder();
        // Splitting on underscores yields one piece per word; split drops trailing empty pieces
        // but keeps a leading one.
        String[] strings = this.name().split("_");
        for (String str : strings) {
            // Skips empty pieces from doubled or leading underscores, which would otherwise make
            // substring(0, 1) throw StringIndexOutOfBoundsException.
            if (!str.isEmpty()) {
                // Locale.ENGLISH keeps case mapping independent of the default locale, so the
                // result is the same under, for example, a Turkish default.
                stringBuilder.append(str.substring(0, 1).toUpperCase(Locale.ENGLISH));
                stringBuilder.append(str.substring(1).toLowerCase(Locale.ENGLISH));
            }
        }

        // Module and process are joined as stored, with no change of case, so their exact spelling
        // shows in the code.
        return "JavaPerf"
            .concat(".")
            .concat(module)
            .concat(".")
            .concat(process)
            .concat(".")
            .concat(stringBuilder.toString());
    }

}
