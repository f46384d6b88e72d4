/*
 * Lazily builds one process-wide pair of thread pools through a holder class and hands work to
 * them. execute and submit use an elastic pool, while serializedExecute uses a single-thread pool
 * that runs tasks one at a time in submission order. Both pools name threads through the same
 * factory and share one handler that logs uncaught exceptions, marking database access and
 * transaction failures as critical.
 */
package com.huawei.r2d2.be.server.util;

import com.huawei.thor.profiler.util.CommonThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;

/**
 * Management of thor thread pools.
 *
 */
@Slf4j
public class ThorThreadPoolUtils {
    private final ThreadPoolExecutor threadPool;

    private final ThreadPoolExecutor oneThreadPool;

    private ThorThreadPoolUtils() {
        Thread.UncaughtExceptionHandler exceptionHandler = (givenThread, givenThrowable) -> {
            if (givenThrowable instanceof DataAccessException || givenThrowable instanceof TransactionException) {
                log.error("[Critical] the {} thread terminates due to the given uncaught exception.",
                        givenThread.getName(), givenThrowable);
                return;
            }

            log.error("the {} thread terminates due to the given uncaught exception.",
                    givenThread.getName(), givenThrowable);
        };

        // A SynchronousQueue holds no tasks, so a task with no idle thread to take it starts a new
        // thread, up to 300. Beyond that the default abort policy rejects it. Threads above the
        // core five end after 20 idle seconds.
        threadPool = new ThreadPoolExecutor(5, 300, 20L,
                TimeUnit.SECONDS, new SynchronousQueue<>(), new CommonThreadFactory("thor", "common", exceptionHandler));
        // The unbounded queue in front of a single thread gives strict first-in, first-out
        // execution, with no rejection for volume.
        oneThreadPool = new ThreadPoolExecutor(1, 1, 20L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new CommonThreadFactory("thor", "common", exceptionHandler));
    }

    private static class Holder {
        private static ThorThreadPoolUtils instance = new ThorThreadPoolUtils();
    }

    public static ThorThreadPoolUtils getInstance() {
        return Holder.instance;
    }

    public void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }

    /**
     * serialized execute.
     *
     * @param runnable Runnable
     */
    public void serializedExecute(Runnable runnable) {
        oneThreadPool.execute(runnable);
    }

    /**
     * An exception thrown by the callable is kept in the returned Future and does not reach the
     * uncaught-exception handler.
     */
    public <T> Future<T> submit(Callable<T> task) {
        return threadPool.submit(task);
    }
}
