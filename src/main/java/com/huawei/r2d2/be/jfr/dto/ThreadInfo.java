/*
 * Holds one thread's id, name, state, the lock it waits on, the locks it holds and its raw dump
 * text, filled through the Lombok builder.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ThreadInfo {

    private String id;
    private String name;
    private String state;
    private LockObject blockedOn;
    private List<LockObject> lockedObjects;
    private String rawDump;

    /**
     * Describes a lock by its class name and id.
     */
    @Data
    @AllArgsConstructor
    public static class LockObject {

        private String className;
        private String id;

    }
}
