/*
 * Builds EnablerCommand messages of type VM_CMD_EXECUTE that wrap a VmCmd for a target vid. The
 * command type is mapped to VmCmdType by enum constant name, so both enums must share names or
 * valueOf throws IllegalArgumentException.
 */
package com.huawei.r2d2.be.guardian;

import com.huawei.thor.guardian.cmd.CmdParameter;
import com.huawei.thor.guardian.cmd.CmdType;
import com.huawei.thor.guardian.message.EnablerCommand;
import com.huawei.thor.guardian.message.EnablerCommandType;
import com.huawei.thor.guardian.message.VmCmd;
import com.huawei.thor.guardian.message.VmCmdType;

import java.util.Objects;
import java.util.Optional;

public class VmCommandHelper {

    /**
     * Returns empty instead of throwing when vid or type is null, and sends empty options.
     */
    public static Optional<EnablerCommand> getVmCommand(String vid, CmdType type) {
        if (vid != null && type != null) {
            VmCmdType cmdType = VmCmdType.valueOf(type.name());
            EnablerCommand command = createVmCommand(vid, cmdType, "");
            return Optional.of(command);
        }
        return Optional.empty();
    }

    /**
     * Throws NullPointerException on null arguments and takes the options string from the
     * parameter.
     */
    public static EnablerCommand getVmCommand(String vid, CmdParameter cmdParameter) {
        Objects.requireNonNull(vid, "sid is required");
        Objects.requireNonNull(cmdParameter, "cmd parameter is required");
        VmCmdType cmdType = VmCmdType.valueOf(cmdParameter.getType().name());
        return createVmCommand(vid, cmdType, cmdParameter.toCmdOptions());
    }

    private static EnablerCommand createVmCommand(String vid, VmCmdType vmType, String options) {
        VmCmd.Builder vmCmd = VmCmd.newBuilder();
        vmCmd.setType(vmType).setOptions(options);
        return EnablerCommand.newBuilder()
                .setVid(vid)
                .setType(EnablerCommandType.VM_CMD_EXECUTE)
                .setVmCmd(vmCmd)
                .build();
    }
}
