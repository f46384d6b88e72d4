package com.huawei.r2d2.be.server.util;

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

       /**
        * The text as the matcher reads it. Past the deadline every read throws, so a match that
        * outruns its timeout also ends on the pool thread instead of running on there.
        */
       private static final class TimedText implements CharSequence {
              private final CharSequence text;

              private final long deadline;

              private TimedText(CharSequence text, long deadline) {
                     this.text = text;
                     this.deadline = deadline;
              }

              @Override
              public char charAt(int index) {
                     if (System.nanoTime() > deadline) {
                            throw new IllegalStateException("regex match timed out");
                     }
                     return text.charAt(index);
              }

              @Override
              public int length() {
                     return text.length();
              }

              @Override
              public CharSequence subSequence(int start, int end) {
                     return new TimedText(text.subSequence(start, end), deadline);
              }

              @Override
              public String toString() {
                     return text.toString();
              }
       }
}
