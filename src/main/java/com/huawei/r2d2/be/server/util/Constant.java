/*
 * Shared string keys and integer codes used across the server utilities. ComposeUtil uses TYPE,
 * PRIO and STATUS as condition keys, and its allowed status values spell the same words as the
 * thread-state constants here.
 */
package com.huawei.r2d2.be.server.util;

public class Constant {
    public static final String IP_CHANGED = "The IP address of the remote host is changed.";

    public static final String HEAP_DIRECTORY = "heapdump";

    public static final String THREAD_DIRECTORY = "threadDump";

    public static final String THREAD_CONTENT = "thread_info";

    public static final String STACK_CONTENT = "stack_info";

    public static final String MONITOR_CONTENT = "monitor_info";

    public static final String THREAD_MONITOR_CONTENT = "thread_monitor_info";

    public static final String RUNNABLE = "RUNNABLE";

    public static final String WAITING = "WAITING";

    public static final String BLOCKED = "BLOCKED";

    public static final String TIMED_WAITING = "TIMED_WAITING";

    public static final String CPU = "cpu";

    /**
     * These three must equal field names of the objects passed to ComposeUtil, since its
     * reflective maps are keyed by field name.
     */
    public static final String TYPE = "type";

    public static final String PRIO = "prio";

    public static final String STATUS = "status";

    public static final String HOTSPOT_DIRECTORY = "hotspot";

    /**
     * Body and index names come in pairs for each hotspot category.
     */
    public static final String HOTSPOT_COMPILE_BODY = "compile.body";

    public static final String HOTSPOT_COMPILE_INDEX = "compile.index";

    public static final String HOTSPOT_INTERPRETER_BODY = "interpreter.body";

    public static final String HOTSPOT_INTERPRETER_INDEX = "interpreter.index";

    public static final String HOTSPOT_BYTE_CODE_BODY = "bytecode.body";

    public static final String HOTSPOT_BYTE_CODE_INDEX = "bytecode.index";

    public static final String HOTSPOT_KERNEL_BODY = "kernel.body";

    public static final String HOTSPOT_KERNEL_INDEX = "kernel.index";

    public static final String HOTSPOT_FINISH = "finish";

    public static final String HOTSPOT_LOCK = "lock";

    public static final String ROOT = "root";

    /**
     * Eight consecutive int codes from 1 to 8, each distinct, so a single int identifies exactly
     * one of these categories.
     */
    public static final int JAVA_METHOD = 1;

    public static final int JAVA_INLINE_METHOD = 2;

    public static final int KERNEL_METHOD = 3;

    public static final int CPLUSPLUS_METHOD = 4;

    public static final int OTHER_NATIVE_METHOD = 5;

    public static final int LOCK_CLASS = 6;

    public static final int IN_NEW_TLAB = 7;

    public static final int OUTSIDE_TLAB = 8;
}
