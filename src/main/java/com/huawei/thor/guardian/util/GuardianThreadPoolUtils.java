/*
 * Holds one lazily created, process-wide executor that runs guardian work on daemon threads, so
 * queued tasks never keep the JVM alive. Callers reach it through getInstance, then either submit
 * through execute or take the ExecutorService itself, for example to pass it to CompletableFuture.
 * The daemon thread factory is shared with the kubernetes pool.
 */
package com.huawei.thor.guardian.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared thread pool of the guardian for command handling, responses and file work.
 */
public final class GuardianThreadPoolUtils {
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAX_POOL_SIZE = 32;
    private static final long KEEP_ALIVE_SECONDS = 60L;
    private static final int QUEUE_CAPACITY = 1024;

    private final ExecutorService threadPool;

    private GuardianThreadPoolUtils() {
        // Threads beyond the 8 core threads are added only when the 1024-slot queue is full; with
        // 32 threads and a full queue, CallerRunsPolicy runs the task on the submitting thread
        // instead of rejecting it.
        threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_CAPACITY), daemonThreads("thor-guardian-pool-"),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public static GuardianThreadPoolUtils getInstance() {
        return Holder.INSTANCE;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void execute(Runnable task) {
        threadPool.execute(task);
    }

    static ThreadFactory daemonThreads(String prefix) {
        // Each factory has its own counter, so thread names run prefix0, prefix1 and so on within
        // each pool.
        AtomicInteger number = new AtomicInteger(0);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + number.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Holder idiom: the pool is built on the first getInstance call, and JVM class initialisation
     * makes that creation thread-safe.
     */
    private static class Holder {
        private static final GuardianThreadPoolUtils INSTANCE = new GuardianThreadPoolUtils();
    }
}
