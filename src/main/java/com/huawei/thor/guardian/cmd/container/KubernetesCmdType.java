/*
 * Tokens for kubectl command lines: the executable name, followed by the copy, exec and
 * cluster-info subcommands.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

public enum KubernetesCmdType {
    BASE_CMD("kubectl"),
    CP("cp"),
    EXEC("exec"),
    CLUSTER_INFO("cluster-info");

    @Getter
    private String cmd;

    KubernetesCmdType(String cmd) {
        this.cmd = cmd;
    }
}
