/*
 * Each constant stores a dotted message key in id. Lombok's @Getter on the enum exposes it as
 * getId, and ProfilingException.create uses it as the whole message or as the leading part of it.
 * Changing a key string therefore changes both the lookup and the messages callers see.
 */
package com.huawei.thor.profiler.exception;

import lombok.Getter;

/**
 * Profiling error codes. The id is the message key looked up by Translator.toLocale and the
 * message of the exceptions created from the code.
 */
@Getter
public enum ProfilingErrorCode {
    PROFILING_SESSION_NOT_FOUND("profiling.session.not.found"),
    PROFILING_SENDING_COMMAND_FAILED("profiling.sending.command.failed"),
    PROFILING_TARGET_CLASSES_NOT_FOUND("profiling.target.classes.not.found"),
    PROFILING_TRANSFORM_CLASS_FAILED("profiling.transform.class.failed"),
    PROFILING_HOTSPOT_METHOD_NOT_FOUND("profiling.hotspot.method.not.found"),
    PROFILING_HOTSPOT_ANALYSIS_ARG_ERR("profiling.hotspot.analysis.arg.err"),
    PROFILING_HOTSPOT_ANALYSIS_CMD_ERR("profiling.hotspot.analysis.cmd.err"),
    PROFILING_HOTSPOT_ANALYSIS_NOT_LOADED("profiling.hotspot.analysis.not.loaded"),
    PROFILING_HOTSPOT_ANALYSIS_ALREADY_STARTED("profiling.hotspot.analysis.already.started"),
    PROFILING_HOTSPOT_ANALYSIS_NOT_STOPPED("profiling.hotspot.analysis.not.stopped");

    private final String id;

    ProfilingErrorCode(String id) {
        this.id = id;
    }
}
