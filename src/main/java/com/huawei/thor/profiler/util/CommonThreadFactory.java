/*
 * Implements ThreadFactory so executors get numbered daemon threads; the numbers count per factory
 * instance.
 */
package com.huawei.thor.profiler.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named {@code <group>-<name>-<number>}, optionally with an uncaught
 * exception handler.
 */
public class CommonThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String namePrefix;

    private final Thread.UncaughtExceptionHandler exceptionHandler;

    public CommonThreadFactory(String group, String name) {
        this(group, name, null);
    }

    public CommonThreadFactory(String group, String name, Thread.UncaughtExceptionHandler exceptionHandler) {
        // E.g. group "thor" and name "sender" give threads named thor-sender-1, thor-sender-2 and
        // so on.
        this.namePrefix = group + "-" + name + "-";
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement on the atomic counter gives each thread its own number even when several
        // threads call newThread at once; as daemons, these threads never keep the JVM from
        // exiting.
        Thread thread = new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        if (exceptionHandler != null) {
            thread.setUncaughtExceptionHandler(exceptionHandler);
        }
        return thread;
    }
}
