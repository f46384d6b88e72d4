/*
 * Extracts a named capture group from a string under a time bound, returning an empty string when
 * there is no match, on timeout or on error.
 */
package com.huawei.thor.guardian.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
    /**
     * Regex check
     * @param pattern 正则表达式
     * @param group group编号
     * @param str 待匹配字符串
     * @param timeout 阈值
     * @return 匹配成功的group值
     */
    public static String group(String pattern, String group, String str, int timeout) {
        try {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            // Matching runs on the common pool through supplyAsync, reading the text through
            // TimedText with the same deadline. The whole string must match. On timeout the caller
            // gets "" while the task is not cancelled.
            CompletableFuture<String> future = CompletableFuture.supplyAsync(() -> {
                Pattern p = Pattern.compile(pattern);
                Matcher matcher = p.matcher(new TimedText(str, deadline));
                if (matcher.matches()) {
                    return matcher.group(group);
                }
                return "";
            });

            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return "";
        }
    }
}
