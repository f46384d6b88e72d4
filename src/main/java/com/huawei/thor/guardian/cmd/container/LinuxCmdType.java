/*
 * Host executables; both handlers allow systemctl in checkCmd, and ContainerdHandler builds cp
 * commands for file copies.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

/**
 * Linux命令<br/>
 */
public enum LinuxCmdType {
    SYSTEMCTL("systemctl"),
    PS("ps"),
    CP("cp");

    @Getter
    private String cmd;

    LinuxCmdType(String cmd) {
        this.cmd = cmd;
    }
}
