/*
 * Recognises and converts time stamps in two layouts: a date separated by hyphens or by slashes,
 * then a 24-hour time. PATTERNS and FORMATTERS are paired by index, so a regex match is always
 * parsed with its own layout's formatter. toMillis reports a parse failure as -1 to both public
 * methods.
 */
package com.huawei.thor.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the time stamp a thread dump starts with, e.g. "2024-01-31 12:00:05".
 */
public class PatternDateUtils {
    /**
     * Entry i must describe the same layout as FORMATTERS entry i; a new layout goes into both
     * lists at the same position.
     */
    private static final List<Pattern> PATTERNS = List.of(
        Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"),
        Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

    private static final List<DateTimeFormatter> FORMATTERS = List.of(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));

    private PatternDateUtils() {
    }

    /**
     * Whether the whole (trimmed) line is a time stamp.
     *
     * @param line line
     * @return true for a time stamp
     */
    public static boolean parseDate(String line) {
        if (line == null) {
            return false;
        }
        String text = line.trim();
        for (int i = 0; i < PATTERNS.size(); i++) {
            // The regex checks only the shape, and parsing rejects impossible values such as month
            // 13; a result below zero, which also covers times before the epoch, counts as no
            // match.
            if (PATTERNS.get(i).matcher(text).matches() && toMillis(text, FORMATTERS.get(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first time stamp in the text in epoch milliseconds of the local time zone, or the
     * current time when the text holds none.
     *
     * @param text text
     * @return epoch milliseconds
     */
    public static long parseDate2Long(String text) {
        if (text != null) {
            // The hyphen layout is searched first, so it wins in text holding both layouts even
            // when the slash one comes earlier; only the first find of each layout is tried.
            for (int i = 0; i < PATTERNS.size(); i++) {
                Matcher matcher = PATTERNS.get(i).matcher(text);
                if (matcher.find()) {
                    long millis = toMillis(matcher.group(), FORMATTERS.get(i));
                    if (millis >= 0) {
                        return millis;
                    }
                }
            }
        }
        return System.currentTimeMillis();
    }

    private static long toMillis(String text, DateTimeFormatter formatter) {
        try {
            return LocalDateTime.parse(text, formatter).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1L;
        }
    }
}
