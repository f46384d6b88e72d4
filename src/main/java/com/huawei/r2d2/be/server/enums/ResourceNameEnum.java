/*
 * Each constant carries a lowercase name read through the Lombok getter getName; for example,
 * THREAD_DUMP_RECORDING gives thread_dump_recording.
 */
package com.huawei.r2d2.be.server.enums;

import lombok.Getter;

/**
 * Resources whose access is granted per role. The name is the key in the resource permission
 * properties, the name of the resource's table.
 */
@Getter
public enum ResourceNameEnum {
    AUDIT("audit"),
    DAEMON("daemon"),
    GUARDIAN("guardian"),
    JVM_RECORDING("jvm_recording"),
    HEAP_RECORDING("heap_recording"),
    GC_LOG_RECORDING("gc_log_recording"),
    THREAD_DUMP_RECORDING("thread_dump_recording");

    private final String name;

    ResourceNameEnum(String name) {
        this.name = name;
    }
}
