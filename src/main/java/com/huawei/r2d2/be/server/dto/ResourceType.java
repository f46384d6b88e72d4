/*
 * Enumerates the kinds of resource the server names, from users to byte codes.
 */
package com.huawei.r2d2.be.server.dto;

public enum ResourceType {

    USER,
    DIRECTORY,
    GUARDIAN,
    PHYSICAL_GUARDIAN,
    JVM,
    FILE,
    RECORDING,
    HEAP, GC_LOG, THREAD_DUMP, CLOCK_PERIOD, METHOD_DISASSEMBLY_VERSIONS, BYTE_CODES
}
