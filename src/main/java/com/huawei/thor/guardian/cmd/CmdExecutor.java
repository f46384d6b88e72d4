/*
 * Runs an external command through ProcessBuilder and collects its exit code, standard output and
 * standard error into a CmdResponse. Both streams are drained at the same time, and the method
 * then waits for the process to exit. executeCommand runs the same work on the guardian thread
 * pool and passes the response to a consumer. setTimeZone uses the synchronous variant to set the
 * JVM default time zone from the system date command.
 */
package com.huawei.thor.guardian.cmd;

import com.huawei.thor.guardian.util.GuardianThreadPoolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * process builder process.
 *
 */
@Slf4j
public class CmdExecutor {
    /**
     * execute command asynchronously on the guardian thread pool.
     *
     * @param consumer user consumer
     * @param commands cmd
     */
    public static void executeCommand(Consumer<CmdResponse> consumer, List<String> commands) {
        // The caller does not wait. The consumer runs on a pool thread, and only when the process
        // could be started.
        CompletableFuture.runAsync(() -> {
            Optional<CmdResponse> cmdResponse = executeCommandNoUsedThreadPool(commands);
            cmdResponse.ifPresent(consumer);
        }, GuardianThreadPoolUtils.getInstance().getThreadPool());
    }

    /**
     * Blocks the calling thread until the command finishes. An empty result means only that the
     * process failed to start.
     */
    public static Optional<CmdResponse> executeCommandNoUsedThreadPool(List<String> commands) {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(commands);
        Process process;
        try {
            process = processBuilder.start();
        } catch (UnsupportedOperationException | IOException e) {
            log.error("catch an exception", e);
            return Optional.empty();
        }

        char[] buffer = new char[1024];
        StringBuilder resultBuilder = new StringBuilder();
        StringBuilder errorBuilder = new StringBuilder();
        int len = -1;
        try (BufferedReader resultReader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            // Stderr is read on its own thread while stdout is read here.
            Thread errorThread = new Thread(() -> {
                char[] errorBuffer = new char[1024];
                int errorLen;
                try {
                    while ((errorLen = errorReader.read(errorBuffer)) != -1) {
                        errorBuilder.append(new String(errorBuffer, 0, errorLen));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            errorThread.start();

            // Draining stdout here while stderr drains in parallel keeps the child from stalling
            // once one pipe buffer fills.
            while ((len = resultReader.read(buffer)) != -1) {
                resultBuilder.append(new String(buffer, 0, len));
            }
            // Joining before errorBuilder is read makes all stderr text written by the other
            // thread visible here.
            errorThread.join();
        } catch (IOException | InterruptedException e) {
            // A read failure or an interruption keeps whatever output was collected, and the
            // method still waits for the exit code.
            e.printStackTrace();
        }

        // If waitFor is interrupted, exit keeps this 0, the same value a successful run reports.
        int exit = 0;
        try {
            // wait for process done
            exit = process.waitFor();
            log.info("exit value: {}", exit);
        } catch (InterruptedException e) {
            log.error("process interrupted", e);
        } finally {
            log.info("exec cmd {} done", commands);
        }

        CmdResponse response = CmdResponse.builder()
                .exit(exit)
                .result(resultBuilder.toString())
                .error(errorBuilder.toString())
                .build();

        return Optional.of(response);
    }

    public static void setTimeZone() {
        Optional<CmdResponse> cmdResponse =
                executeCommandNoUsedThreadPool(Arrays.asList("date", "-R"));
        // The default time zone changes only when date exits with 0 and prints more than six
        // characters.
        if (cmdResponse.isPresent() && cmdResponse.get().getExit() == 0) {
            String result = cmdResponse.get().getResult();
            // date -R ends with the offset and a newline. For "... +0800\n", the last 6 chars are
            // "+0800\n", and substring(len-6, len-1) gives "+0800", so the result is GMT+0800. Offset
            // minutes are kept.
            if (result.length() > 6) {
                String timeZoneStr = result.substring(result.length() - 6, result.length() - 1);
                TimeZone timeZone = TimeZone.getTimeZone("GMT" + timeZoneStr);
                TimeZone.setDefault(timeZone);
                log.debug("success to set TimeZone. TimeZone : {}", timeZoneStr);
            }
        }
    }
}
