/*
 * Builds the command sent to a VM for a sampling operation. It starts from the generic VM command
 * for the setting's vid and attaches a recording-start request carrying the sid. Only for
 * RECORDING_START are duration, continuity and the enabled collectors copied in. Old-object
 * sampling also appends a path-to-gc-roots option to the command's options.
 */
package com.huawei.r2d2.be.sampling;

import com.huawei.r2d2.be.guardian.VmCommandHelper;
import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.RecordingStartRequest;
import com.huawei.thor.guardian.message.VmCmd;

import java.util.Objects;

public class SamplingCommandHelper {

    public static EnablerCommand getSamplingCommand(SamplingSetting settings, CmdParameter cmdParameter) {
        Objects.requireNonNull(settings, "setting is required");
        Objects.requireNonNull(cmdParameter, "cmd parameter is required");

        // The base command is built first because its VmCmd is copied and extended below rather
        // than rebuilt.
        EnablerCommand command = VmCommandHelper.getVmCommand(settings.getVid(), cmdParameter);

        RecordingStartRequest.Builder startRequest = RecordingStartRequest.newBuilder();
        // The sid is set for every command type, so other commands carry a request holding only
        // the sid.
        startRequest.setSid(settings.getSid());

        VmCmd.Builder vmCmdBuilder = VmCmd.newBuilder(command.getVmCmd());
        if (cmdParameter.getType() == CmdType.RECORDING_START) {
            // recording duration
            startRequest.setContinuous(settings.isContinuous());
            startRequest.setDuration(settings.getDurationInSecond());

            // method sampling
            if (settings.isMethodSamplingEnabled()) {
                startRequest.setMethodSamplingEnabled(settings.isMethodSamplingEnabled());
                startRequest.setJavaMethodSamplingIntervalInMs(settings.getJavaMethodSamplingIntervalInMs());
                startRequest.setNativeMethodSamplingIntervalInMs(settings.getNativeMethodSamplingIntervalInMs());
            }

            // thread dump
            if (settings.isThreadDumpEnabled()) {
                startRequest.setThreadDumpEnabled(settings.isThreadDumpEnabled());
                startRequest.setThreadDumpIntervalInSecond(settings.getThreadDumpIntervalInSecond());
            }

            // file io
            if (settings.isFileIOEnable()) {
                startRequest.setFileIOEnable(settings.isFileIOEnable());
                startRequest.setFileIOIntervalInUs(settings.getFileIOIntervalInUs());
            }

            // socket io
            if (settings.isSocketIOEnable()) {
                startRequest.setSocketIOEnable(settings.isSocketIOEnable());
                startRequest.setSocketIOIntervalInUs(settings.getSocketIOIntervalInUs());
            }

            // enable Path to gc root
            startRequest.setOldObjectSampleEnable(settings.isOldObjectSampleEnable());
            if (settings.isOldObjectSampleEnable()) {
                vmCmdBuilder.setOptions(vmCmdBuilder.getOptions() + " path-to-gc-roots=true ");
            }
        }

        vmCmdBuilder.setRecordingStartAdditional(startRequest);

        // The rebuilt VmCmd replaces the one in a copy of the base command, keeping its other
        // fields.
        EnablerCommand.Builder enablerBuilder = EnablerCommand.newBuilder(command);
        enablerBuilder.setVmCmd(vmCmdBuilder);

        return enablerBuilder.build();
    }

}
