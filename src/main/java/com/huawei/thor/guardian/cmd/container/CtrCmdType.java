/*
 * Tokens that ContainerdHandler puts together into ctr command lines for listing namespaces and
 * tasks and for exec.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

public enum CtrCmdType {
    BASE_CMD("ctr"),
    NS("ns"),
    TASK("task"),
    LS("ls"),
    EXEC("exec");

    @Getter
    private String cmd;

    CtrCmdType(String cmd) {
        this.cmd = cmd;
    }
}
