/*
 * Pairs each diagnostic action with an executable name and the diagnostic command passed to it;
 * HotSpotExecutor puts the second value in front of any options before sending them to the
 * attached JVM.
 */
package com.huawei.thor.guardian.cmd;

import lombok.Getter;

public enum CmdType {
    RECORDING_START("jcmd", "JFR.start"),
    RECORDING_CHECK("jcmd", "JFR.check"),
    RECORDING_STOP("jcmd", "JFR.stop"),
    RECORDING_DUMP("jcmd", "JFR.dump"),
    RECORDING_CONFIGURE("jcmd", "JFR.configure"),
    THREAD_DUMP("jcmd", "Thread.print"),
    CLASS_HISTOGRAM("jcmd", "GC.class_histogram"),
    /**
     * The help command makes the target JVM list the diagnostic commands it supports.
     */
    CMD_LIST("jcmd", "help"),
    VM_ARGUMENTS("jcmd", "VM.command_line"),
    VM_VERSION("jcmd", "VM.version"),
    VM_SYSTEM_PROPERTIES("jcmd", "VM.system_properties"),
    VM_FLAGS("jcmd", "VM.flags"),
    HEAP_DUMP("jcmd", "GC.heap_dump");

    @Getter
    private String cmd;

    @Getter
    private String sub;

    CmdType(String cmd, String sub) {
        this.cmd = cmd;
        this.sub = sub;
    }
}
