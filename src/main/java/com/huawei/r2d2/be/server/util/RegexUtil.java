package com.huawei.r2d2.be.server.util;

import com.huawei.thor.guardian.util.TimedText;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * Regex Util, prevent regex DoS attack
 */
public class RegexUtil {
       /**
        * match
        *
        * @param pattern  pattern
        * @param text     text string
        * @param timeout match timeout limit in milliseconds
        * @return whether the text matches, false on timeout or failure
        */
       public static boolean match(String pattern, String text, int timeout) {
              // Compiling and matching run on the common pool, and the wait is bounded by timeout.
              // A timeout, an interruption, an invalid pattern or any other failure inside the
              // task all yield false.
              try {
                     long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
                     CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> {
                            Pattern p = Pattern.compile(pattern);
                            return p.matcher(new TimedText(text, deadline)).matches();
                     });
                     return future.get(timeout, TimeUnit.MILLISECONDS);
              } catch (InterruptedException | ExecutionException | TimeoutException e) {
                     return false;
              }
       }
}
