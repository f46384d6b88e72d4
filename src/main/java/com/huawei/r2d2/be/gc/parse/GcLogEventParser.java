/*
 * Defines the contract for parsers that each handle one kind of GC log line, and holds static
 * helpers for the JDK 8 line layout. readGcLogTimeE finds and parses the optional date stamp
 * prefix and records on the collector whether one was present. findUsedTimeIndex finds the pause
 * duration token in a line that has been split on spaces.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses one kind of GC log line into the collector. A reader offers every line to each of its
 * parsers, and a parser ignores the lines it does not recognise.
 */
public interface GcLogEventParser {
    /**
     * JDK8 -XX:+PrintGCDateStamps prefix, e.g. "2021-07-02T10:15:07.317+0800". It is 28 characters,
     * so with the following ": " the uptime starts at offset 30.
     */
    DateTimeFormatter DATE_STAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Length of the date stamp.
     */
    int DATE_STAMP_LENGTH = 28;

    /**
     * A line carries a date stamp when it starts with a date and a 'T'.
     */
    Pattern DATE_STAMP_START = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T");

    /**
     * 解析一行GC日志
     *
     * @param line      Log line to be parse
     * @param collector log event aggregator
     */
    void parseGcLogLine(String line, GcLogEventCollector collector);

    /**
     * Reads the JDK8 date stamp at the start of the line and records on the collector whether the
     * line had one, which decides where the uptime is read.
     *
     * @param line      log line
     * @param collector log event aggregator
     * @return the date stamp, or null when the line starts with the uptime
     * @throws java.time.DateTimeException when the stamp cannot be parsed
     */
    static ZonedDateTime readGcLogTimeE(String line, GcLogEventCollector collector) {
        // Both checks are needed. The length check keeps the substring below in range, and the
        // pattern rejects lines that start with the uptime, such as "12.345: [GC ...", which are
        // too short to match a date.
        boolean isTimeStampUsed = line.length() >= DATE_STAMP_LENGTH && DATE_STAMP_START.matcher(line).find();
        // The flag is also set when the stamp is absent, so a value left over from an earlier line
        // is always overwritten.
        collector.setTimeStampUsed(isTimeStampUsed);
        if (!isTimeStampUsed) {
            return null;
        }
        // The Z in the pattern reads offsets such as "+0800", so the result keeps the offset
        // written in the log line.
        return ZonedDateTime.parse(line.substring(0, DATE_STAMP_LENGTH), DATE_STAMP_FORMATTER);
    }

    /**
     * Index of the pause duration in a JDK8 line split on single spaces: the token before the
     * "secs]" that closes the whole pause. That is the last "secs]" before the last "[Times:" (a
     * joined CMS record may carry a concurrent phase with its own times first), or the last one of
     * the line when it has no times part. For "... 33280K->5096K(125952K), 0.0031 secs]
     * [Times: user=0.01 sys=0.00, real=0.00 secs]" it points at "0.0031".
     *
     * @param lineSplitList line split on " "
     * @param collector     log event aggregator
     * @return index of the duration token
     */
    static int findUsedTimeIndex(List<String> lineSplitList, GcLogEventCollector collector) {
        // The token must be exactly "[Times:", which is what a split on single spaces produces
        // from " [Times: user=...".
        int endIndex = lineSplitList.lastIndexOf("[Times:");
        if (endIndex == -1) {
            endIndex = lineSplitList.size();
        }
        // The loop stops at index 1, so a "secs]" at index 0 is never used, and the returned index
        // is never negative.
        for (int i = endIndex - 1; i > 0; i--) {
            if (lineSplitList.get(i).startsWith("secs]")) {
                return i - 1;
            }
        }
        // No "secs]": the next-to-last token, as in a simple line.
        return Math.max(lineSplitList.size() - 2, 0);
    }
}
