package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.HeapPrintParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.FullPauseParserPsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.LinearityParserPsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.YoungPauseParserPsEightImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Ps收集器的解析文件类 提供8版本解析方式
 * 
 */
@Slf4j
public class PsLogEightReader extends AbstractGcLogReader {
    /**
     * A line starting with one of these is returned on its own at once. Any partial record
     * gathered so far is dropped.
     */
    private static List<String> singleReadStartWithLine = new ArrayList<>();
    /**
     * Skipped lines are never returned and do not change the bracket balance.
     */
    private static List<String> skipStartWithLine = new ArrayList<>();
    private static List<String> skipContainsWithLine = new ArrayList<>();
    private static List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();
    private int readFileIndex = 0;

    static {
        singleReadStartWithLine.add("{Heap before");
        singleReadStartWithLine.add("Heap after GC ");
        singleReadStartWithLine.add(" PSYoungGen      total");
        singleReadStartWithLine.add("  eden space");
        singleReadStartWithLine.add(" ParOldGen       total");
        singleReadStartWithLine.add(" Metaspace       used");
        // 这些行需要跳过
        skipStartWithLine.add("Desired survivor");
        skipStartWithLine.add("- age");
        skipStartWithLine.add("Live");
        skipContainsWithLine.add("Application time");
        skipContainsWithLine.add("which application");
        skipContainsWithLine.add("[0x"); // 动态库加载地址无用，剔除过滤

        gcLogEventParsers.add(new YoungPauseParserPsEightImpl());
        gcLogEventParsers.add(new FullPauseParserPsEightImpl());
        gcLogEventParsers.add(new LinearityParserPsEightImpl());
        gcLogEventParsers.add(new HeapPrintParserEightImpl());
    }

    public PsLogEightReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.PS);
    }

    @Override
    public void parseLine(String line) throws IOException {
        // Every record is passed to all four parsers in this order.
        gcLogEventParsers.forEach(item -> item.parseGcLogLine(line, gcLogEventCollector));
    }

    @Override
    public String readLine() throws IOException {
        if (logRead == null) {
            return "";
        }
        // Counts the continuation lines joined into one record. More than 100 ends with an
        // IOException.
        int appendLine = 0;
        boolean isContinued = true;
        StringBuilder lineBuilder = new StringBuilder();
        // The count of '[' minus ']' so far. A record ends when it returns to zero, and a line
        // with balanced brackets is returned alone.
        int matchBalance = 0;
        while (isContinued && appendLine <= 100) {
            String line = logRead.readLine();
            while (Objects.isNull(line)) {
                logRead.close();
                ++readFileIndex;
                if (logFiles.size() <= readFileIndex) {
                    logRead = null;
                    return "";
                }
                logRead = new LineNumberReader(new InputStreamReader(new FileInputStream(logFiles.get(readFileIndex)),
                        StandardCharsets.US_ASCII), 8192);
                // A record never spans two files. Text gathered from the previous file is
                // discarded.
                lineBuilder = new StringBuilder();
                matchBalance = 0;
                line = logRead.readLine();
            }
            if (singleReadStartWithLine.stream().anyMatch(line::startsWith)) {
                return line;
            }
            if (skipStartWithLine.stream().anyMatch(line::startsWith)
                    || skipContainsWithLine.stream().anyMatch(line::contains)) {
                continue;
            }
            lineBuilder.append(line);
            matchBalance += sumCharEquals(line);
            if (matchBalance == 0) {
                isContinued = false;
            } else {
                ++appendLine;
                // Continuation lines are joined with one space.
                lineBuilder.append(" ");
            }
        }
        if (appendLine > 100) {
            throw new IOException("bad gc log file.");
        }
        return lineBuilder.toString();
    }

    /**
     * Net bracket count of one line. "[GC [PSYoungGen: 1K->0K]" gives 1. A surplus ']' gives a
     * negative value, which also keeps joining going.
     */
    private int sumCharEquals(String str) {
        int result = 0;
        for (int i = 0; i < str.length(); i++) {
            if (Objects.equals(str.charAt(i), '[')) {
                ++result;

            }
            if (Objects.equals(str.charAt(i), ']')) {
                --result;
            }
        }
        return result;
    }

}
