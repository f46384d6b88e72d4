/*
 * Tokens that DockerHandler puts together into docker command lines for listing containers and
 * their processes, copying files, and exec.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

public enum DockerCmdType {
    BASE_CMD("docker"),
    VERSION("version"),
    PS("ps"),
    TOP("top"),
    CP("cp"),
    EXEC("exec");

    @Getter
    private String cmd;

    DockerCmdType(String cmd) {
        this.cmd = cmd;
    }
}
