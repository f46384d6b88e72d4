/*
 * Records one traced method call and hands it to the agent. begin() stamps a wall-clock start and
 * a nanosecond base, and commit() turns these into a duration in microseconds if none is set yet.
 * It then passes the event to ProfilerAgent.commit. Attributes, parameter maps, extension
 * attributes and the current stack can be attached before committing. commit(R) delays the commit
 * until a CompletableFuture or CompletionStage result completes. A single static thread pool is
 * shared by every event and exposed through getThreadPoolExecutor.
 */
package com.huawei.thor.profiler.agent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString(of = {"startTime", "duration", "clazz", "method"})
public class MethodTraceEvent {
    // The pool has no core threads and at most 50, and idle threads end after 60 seconds. A
    // SynchronousQueue holds no tasks, so a task submitted while all 50 threads are busy is
    // refused by the default rejection policy with RejectedExecutionException.
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR =
        new ThreadPoolExecutor(0, 50, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "hyper-tuner-agent-methodTraceEvent-" + threadNumber
                    .getAndIncrement());
                // A new thread inherits daemon status from the thread that creates it, so it is
                // forced to non-daemon here.
                if (thread.isDaemon()) {
                    thread.setDaemon(false);
                }
                // The handler is empty, so an uncaught exception in a pool thread ends that thread
                // without any output.
                thread.setUncaughtExceptionHandler((givenThread, givenThrowable) -> {
                });
                return thread;
            }
        });
    private int type;
    private long begin;
    private long startTime;
    private long end = 0;
    private long profilingStartTime;
    // The duration is in microseconds, and 0 means it is not computed yet; commit() relies on
    // this.
    private long duration;
    private long threshold;
    private String clazz;
    private String method;
    private String values;
    private boolean isIgnoreFilter;

    private Map<String, String> attributes = new HashMap<>(); // 事件属性
    private Map<String, HashMap<String, String>> parameter = new HashMap<>(); // 方法入参
    private StackTraceElement[] stackTraceElements = null; // 堆栈信息
    private int stackDepthNum;
    private String extKey; //扩展字段
    private Map<String, Object> extAttributes = new HashMap<>(); // 扩展属性


    @Override
    public int hashCode() {
        return Objects.hash(method, clazz, startTime, duration, attributes, parameter, stackTraceElements);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (obj instanceof MethodTraceEvent) {
            MethodTraceEvent methodTraceEvent = (MethodTraceEvent)obj;
            return Objects.equals(this.method, methodTraceEvent.getMethod())
                    && Objects.equals(this.clazz, methodTraceEvent.getClazz())
                    && this.startTime == methodTraceEvent.getStartTime()
                    && this.duration == methodTraceEvent.getDuration()
                    && this.attributes.equals(methodTraceEvent.getAttributes())
                    && this.parameter.equals(methodTraceEvent.getParameter())
                    && Arrays.equals(this.stackTraceElements, methodTraceEvent.getStackTraceElements());
        }
        return false;
    }

    public Runnable getCommitRunnable() {
        return this::commit;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public void setIgnoreFilter(boolean ignoreFilter) {
        this.isIgnoreFilter = ignoreFilter;
    }

    public boolean getIgnoreFilter() {
        return this.isIgnoreFilter;
    }
    public int getStackDepthNum() {
        return stackDepthNum;
    }

    public void setStackDepthNum(int stackDepthNum) {
        this.stackDepthNum = stackDepthNum;
    }

    // startTime is wall-clock milliseconds for reporting, while begin is the monotonic nanoTime
    // base that end() measures from.
    public void begin() {
        startTime = System.currentTimeMillis();
        begin = System.nanoTime();
    }

    public void setProfilingStartTime() { // 开始profing时的时间
        this.profilingStartTime = System.nanoTime();
    }

    // The time since setProfilingStartTime is subtracted from the elapsed time. Example: begin
    // 1,000,000 ns, profilingStartTime 4,000,000 ns and end 5,000,000 ns give (5,000,000 −
    // 1,000,000 − 1,000,000) / 1000 = 3000 µs. A profilingStartTime of 0 subtracts nothing.
    private void end() {
        long endTime = System.nanoTime();
        long profilingDuration = 0L;
        if (profilingStartTime != 0) {
            profilingDuration = endTime - profilingStartTime;
        }
        duration = (endTime - begin - profilingDuration) / 1000L;
    }

    public void addAttribute(String key, String val) {
        // The first value for a key wins, and later adds with the same key are ignored.
        attributes.putIfAbsent(key, val);
    }

    public <R> void addExtAttribute(String key, R val) {
        extAttributes.putIfAbsent(key, val);
    }

    public void addStackTraces() { // 添加调用链
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // Shorter arrays leave stackTraceElements as it was, which is null unless it was set
        // earlier.
        if (stackTraces.length < 2) {
            return;
        }
        this.stackTraceElements = stackTraces;
    }

    // Parameters are grouped under key. An existing inner map is reused, so several paramKey
    // entries build up under one key, and a repeated paramKey overwrites its value.
    public void addParameter(String key, String paramKey, String paramVal) {
        if (parameter.containsKey(key)) {
            parameter.get(key).put(paramKey, paramVal);
            return;
        }
        parameter.put(key, new HashMap<String, String>() {
            private static final long serialVersionUID = -5623462184381335809L; {
            put(paramKey, paramVal);
            }
        });
    }

    public void commit() {
        // Because 0 means "not computed", a duration from an earlier commit is kept. A call
        // measured at 0 µs is measured again on each commit.
        if (duration == 0) {
            end();
        }
        ProfilerAgent.commit(this);
    }

    @SuppressWarnings("unchecked")
    public <R> void commit(R res) {

        // With a future result, commit() runs once it completes, on success or on failure alike.
        // The result and the exception are not inspected.
        if (res instanceof CompletableFuture) {
            ((CompletableFuture) res).whenCompleteAsync((BiConsumer<Object, Throwable>) (result, ex) -> commit());
            return;
        }
        if (res instanceof CompletionStage) {
            ((CompletionStage) res).whenCompleteAsync((BiConsumer<Object, Throwable>) (result, ex) -> commit());
            return;
        }
        commit();
    }
}
