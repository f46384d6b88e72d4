/*
 * Picks a parser for raw vm command output from the result class the caller asks for and, for
 * Properties, from the command type as well, then wraps the parsed value in an Optional. Each call
 * creates its own parser, so the helper holds no state between calls.
 */
package com.huawei.thor.guardian.cmd;

import com.huawei.thor.guardian.exception.GuardianErrorCode;
import com.huawei.thor.guardian.exception.GuardianException;
import com.huawei.thor.guardian.message.VmCmdType;

import java.util.Optional;
import java.util.Properties;

/**
 * parse the output of a vm command into the type the caller asks for.
 *
 */
public final class CmdResultHelper {
    /**
     * The Boolean result is true only when the output contains this text, and false for null
     * output.
     */
    private static final String HEAP_DUMP_CREATED = "Heap dump file created";

    private CmdResultHelper() {
    }

    /**
     * String gives the output unchanged, Properties the properties (VM_FLAGS in its flag form),
     * ClassHistogram the parsed histogram, Recording the recording named in JFR output and Boolean
     * whether a heap dump file was created. Any other type throws GuardianException.
     *
     * @param type   vm command type that produced the output
     * @param result command output
     * @param clazz  wanted result type
     * @param <T>    result type
     * @return parsed result, empty when nothing could be parsed
     */
    public static <T> Optional<T> parse(VmCmdType type, String result, Class<T> clazz) {
        Object parsed;
        if (String.class.equals(clazz)) {
            parsed = new CmdPlainStringResult().parse(result);
        } else if (Properties.class.equals(clazz)) {
            // VM_FLAGS output is in option form such as -XX:+UseG1GC, which CmdVmFlagsResult
            // reads; every other command type goes to CmdPropertiesResult.
            parsed = type == VmCmdType.VM_FLAGS
                    ? new CmdVmFlagsResult().parse(result)
                    : new CmdPropertiesResult().parse(result);
        } else if (ClassHistogram.class.equals(clazz)) {
            parsed = new CmdClassHistogramResult().parse(result);
        } else if (Recording.class.equals(clazz)) {
            // CmdType.valueOf throws IllegalArgumentException when no CmdType constant has the
            // same name as the VmCmdType.
            parsed = new CmdRecordingResult(CmdType.valueOf(type.name())).parse(result);
        } else if (Boolean.class.equals(clazz)) {
            parsed = result != null && result.contains(HEAP_DUMP_CREATED);
        } else {
            throw GuardianException.create(GuardianErrorCode.GUARDIAN_CMD_EXECUTION_FAILED,
                    "unsupported result type " + clazz.getName());
        }
        // The Optional is empty only when the chosen parser returned null; the Boolean branch
        // always yields a value.
        return Optional.ofNullable(clazz.cast(parsed));
    }
}
