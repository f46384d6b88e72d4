/*
 * Maps a constant to a shell pipeline prefix listing java processes.
 */
package com.huawei.r2d2.be.server.entity;

import lombok.Getter;

@Getter
public enum Command {
    /**
     * The trailing space lets a grep term be appended directly.
     */
    GET_THREAD_BY_PHYSICAL_GUARDIAN_ID("ps -ef | grep java | grep ");
    private String command;

    Command(String command) {
        this.command = command;
    }
}
