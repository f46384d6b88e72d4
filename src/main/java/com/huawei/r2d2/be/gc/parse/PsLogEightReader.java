/*
 * Reads Parallel Scavenge logs in the version 8 format. readLine joins raw lines through
 * readJoinedLine, using three static lists: line prefixes to read on their own, prefixes to skip,
 * and substrings to skip. parseLine then hands each joined line to four event parsers, which all
 * write into the shared gcLogEventCollector. The lists and parsers are static, filled once at
 * class load and shared by every instance.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.HeapPrintParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.FullPauseParserPsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.LinearityParserPsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ps.YoungPauseParserPsEightImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Ps收集器的解析文件类 提供8版本解析方式
 * 
 */
@Slf4j
public class PsLogEightReader extends AbstractGcLogReader {
    /**
     * Prefixes of the heap-printing lines: the before and after GC headers, the per-generation
     * totals, the eden space line and the metaspace line. Their leading spaces are part of the
     * match.
     */
    private static List<String> singleReadStartWithLine = new ArrayList<>();
    private static List<String> skipStartWithLine = new ArrayList<>();
    /**
     * Matched anywhere in a line rather than only at its start, unlike skipStartWithLine.
     */
    private static List<String> skipContainsWithLine = new ArrayList<>();
    private static List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();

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
        // The order of this list is the order in which parseLine offers each line to the parsers.
        gcLogEventParsers.add(new HeapPrintParserEightImpl());
    }

    public PsLogEightReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.PS);
    }

    @Override
    public void parseLine(String line) throws IOException {
        // Every parser sees every line, so each must ignore lines that are not its own; none of
        // them stops the others.
        gcLogEventParsers.forEach(item -> item.parseGcLogLine(line, gcLogEventCollector));
    }

    @Override
    public String readLine() throws IOException {
        return readJoinedLine(singleReadStartWithLine, skipStartWithLine, skipContainsWithLine);
    }

}
