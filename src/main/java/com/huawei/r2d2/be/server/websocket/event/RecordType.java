package com.huawei.r2d2.be.server.websocket.event;

/**
 * RecordType is the type of record kit
 *
 */
public enum RecordType {
    /**
     * record type of environment
     */
    ENV,
    /**
     * record type of gc
     */
    GC,
    /**
     * record type of lock
     */
    LOCK,
    /**
     * record type of thread dump
     */
    THREAD_DUMP,
    /**
     * record type of method sampling
     */
    METHOD_SAMPLING,
    /**
     * record type of native method sampling
     */
    NATIVE_METHOD_SAMPLING,
    /**
     * record type of allocate
     */
    OBJECT,
    /**
     * record type of allocate stack trace
     */
    OBJECT_STACKTRACE,
    /**
     * record type of file IO
     */
    FILE_IO,
    /**
     * record type of socket IO
     */
    SOCKET_IO,
    /**
     * record type of file IO stack trace
     */
    FILE_STACKTRACE,
    /**
     * record type of socket IO stack trace
     */
    SOCKET_STACKTRACE,
    /**
     * record type of old object sample
     */
    OLD_OBJECT_SAMPLE,
    /**
     * record type of old stack pool
     */
    OLD_STACK_POOL,
    /**
     * record type of refer pool
     */
    REFER_POOL,
    /**
     * record type of field index pool
     */
    FIELD_INDEX,
    /**
     * record type of suggestion
     */
    SUGGESTION
}
