/*
 * Runs delayed and repeated jobs on one shared java.util.Timer held by a lazily created singleton,
 * so every scheduled task executes on the same background thread, one after another. timesUp
 * schedules a single run after a delay in seconds. checkAndRunAsync schedules an asynchronous
 * check, and runAsync, on the check's result, either stops, schedules the next check after the
 * interval, or runs the over-limit action once the remaining count is used up.
 */
package com.huawei.thor.guardian.util;

import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * @description:<Timer处理工具类>
 */
@Slf4j
public class TimesUpTask {
    private static TimesUpTask instance;

    /**
     * The Timer(String) constructor creates a non-daemon thread, so it keeps the JVM alive while
     * this instance holds it.
     */
    Timer timer = new Timer("times-up-task");

    private TimesUpTask() {
    }

    public static synchronized TimesUpTask getInstance() {
        if (instance == null) {
            instance = new TimesUpTask();
        }
        return instance;
    }

    /**
     * 通用延迟任务同步执行接口
     *
     * @param task  运行任务
     * @param delay 延迟时间（秒）
     */
    public void timesUp(Runnable task, long delay) {
        Objects.requireNonNull(task, "task is required");

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        };

        // The delay is converted from seconds to milliseconds, so 5 becomes 5000; a negative
        // result makes Timer.schedule throw IllegalArgumentException.
        timer.schedule(tt, delay * 1000);
    }

    /**
     * <延迟执行通知接口>
     *
     * @param checker        异步结果检查器
     * @param delay          延迟时间（毫秒）
     * @param params         参数Map，用于提供参数信息，其中
     *                       - interval   checker执行时间间隔（毫秒）
     *                       - limit      剩余循环次数
     *                       - checks     本次循环的次数
     * @param onExceedLimits 超过检测次数限制后的操作
     */
    public void checkAndRunAsync(
            TimerChecker<CompletableFuture<Boolean>> checker,
            long delay,
            Map<String, Long> params,
            Runnable onExceedLimits) {
        // params must hold checks and limit. The map is read when the task runs and is not copied,
        // so the decrements made by runAsync are seen on the next round.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                CompletableFuture<Boolean> future = checker.check(params.get("checks"), params.get("limit"));
                // The continuation runs on whichever thread completes the future; if the future
                // completes exceptionally, thenAccept skips runAsync and the cycle ends.
                future.thenAccept(c -> runAsync(c, params, onExceedLimits, checker));
            }
        };
        timer.schedule(tt, delay);
    }

    /**
     * <根据检查结果继续下一轮检查，或在次数用尽后执行超限操作>
     *
     * @param isConditionState 检查结果，为false时不再继续
     * @param params           参数Map
     * @param onExceedLimits   超过检测次数限制后的操作
     * @param checker          异步结果检查器
     */
    private void runAsync(Boolean isConditionState, Map<String, Long> params, Runnable onExceedLimits, TimerChecker<CompletableFuture<Boolean>> checker) {
        if (!isConditionState) {
            return;
        }

        // With limit 2 and every check true, runs one and two lower limit to 1 and 0 and
        // reschedule, and run three finds 0 and calls onExceedLimits, so three checks happen in
        // total. interval must be present while limit is positive.
        if (params.get("limit") > 0) {
            params.put("limit", params.get("limit") - 1);
            checkAndRunAsync(checker, params.get("interval"), params, onExceedLimits);
        } else {
            if (onExceedLimits != null) {
                onExceedLimits.run();
            }
        }
    }
}
