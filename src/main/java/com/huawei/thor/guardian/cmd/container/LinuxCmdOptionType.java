/*
 * Holds option arguments for Linux commands; the only one is status.
 */
package com.huawei.thor.guardian.cmd.container;

import lombok.Getter;

public enum LinuxCmdOptionType {
    STATUS("status");

    @Getter
    private String option;

    LinuxCmdOptionType(String option) {
        this.option = option;
    }
}
