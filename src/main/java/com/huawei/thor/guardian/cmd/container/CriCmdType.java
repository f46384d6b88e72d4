/*
 * Tokens for building crictl command lines: the executable name, followed by its subcommands.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

public enum CriCmdType {
    BASE_CMD("crictl"),
    PS("ps"),
    PODS("pods"),
    EXEC("exec");

    @Getter
    private String cmd;

    CriCmdType(String cmd) {
        this.cmd = cmd;
    }
}
