/*
 * Provides a second lazily created, process-wide executor for kubernetes pod work. It is built
 * like the guardian pool but capped at 16 threads, and it names its daemon threads
 * thor-k8s-pool-N. Callers use getInstance, then execute or getThreadPool.
 */
package com.huawei.thor.guardian.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of the guardian for the work on kubernetes pods, kept apart from the command pool so
 * that slow pod calls do not hold up commands.
 */
public final class K8SThreadPoolUtils {
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAX_POOL_SIZE = 16;
    private static final long KEEP_ALIVE_SECONDS = 60L;
    private static final int QUEUE_CAPACITY = 1024;

    private final ExecutorService threadPool;

    private K8SThreadPoolUtils() {
        // The pool grows beyond 8 threads only when the 1024-slot queue is full; at 16 threads
        // with a full queue, the submitting thread runs the task itself, which slows the submitter
        // but drops no work.
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_CAPACITY), GuardianThreadPoolUtils.daemonThreads("thor-k8s-pool-"),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public static K8SThreadPoolUtils getInstance() {
        return Holder.INSTANCE;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void execute(Runnable task) {
        threadPool.execute(task);
    }

    private static class Holder {
        private static final K8SThreadPoolUtils INSTANCE = new K8SThreadPoolUtils();
    }
}
