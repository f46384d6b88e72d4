/*
 * Reads JDK 8 CMS logs. readLine() joins multi-line records through readJoinedLine() using the
 * three static filter lists. parseLine() offers each joined record to every parser in the static
 * list. The lists and parsers are filled once in the static initializer and shared by all
 * instances, so any state a parser holds is shared across readers. Per-parse data travels in the
 * collector passed with each record.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.code.GcPhaseEnum;
import com.huawei.r2d2.be.gc.parse.impl.HeapPrintParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.ConcurrentPhaseParserCmsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.FinalMarkParserCmsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.FullPauseParserCmsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.InitMarkParserCmsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.LinearityParserCmsEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.cms.YoungPauseParserCmsEightImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * CMS收集器的解析文件类 提供8版本解析方式
 *
 */
@Slf4j
public class CmsLogEightReader extends AbstractGcLogReader {
    /**
     * A line starting with one of these is returned on its own at once. Any partial record
     * gathered so far is dropped.
     */
    private static List<String> singleReadStartWithLine = new ArrayList<>();
    /**
     * Skipped lines are never returned and do not change the bracket balance.
     */
    private static List<String> skipStartWithLine = new ArrayList<>();
    /**
     * This is a contains match, so such text anywhere in a line drops the whole line, brackets and
     * all.
     */
    private static List<String> skipContainsWithLine = new ArrayList<>();
    /**
     * Shared by every reader. The list order is the order in which each record is offered.
     */
    private static List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();

    static {
        // Heap printout lines are returned one by one and never joined, whatever their bracket
        // balance.
        singleReadStartWithLine.add("{Heap before");
        singleReadStartWithLine.add("Heap after GC ");
        singleReadStartWithLine.add(" par new generation   total");
        singleReadStartWithLine.add("  eden space");
        singleReadStartWithLine.add(" concurrent mark-sweep generation");
        singleReadStartWithLine.add(" Metaspace       used");
        // 这些行需要跳过
        skipStartWithLine.add("Desired survivor");
        skipStartWithLine.add("- age");
        skipStartWithLine.add("Live");
        skipContainsWithLine.add("Application time");
        skipContainsWithLine.add("which application");
        skipContainsWithLine.add("[0x"); // 动态库加载地址无用，剔除过滤

        // Pause parsers come first, so that the times part of the same record is attached to the
        // pause they have just made current.
        gcLogEventParsers.add(new YoungPauseParserCmsEightImpl());
        gcLogEventParsers.add(new FullPauseParserCmsEightImpl());
        gcLogEventParsers.add(new InitMarkParserCmsEightImpl());
        gcLogEventParsers.add(new FinalMarkParserCmsEightImpl());
        // One parser class serves every concurrent phase. Each instance is told apart by its phase
        // and the bracketed prefix it looks for.
        gcLogEventParsers.add(new ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum.CMS_CONCURRENT_MARK,
                "[CMS-concurrent-mark:"));
        gcLogEventParsers.add(new ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum.CMS_CONCURRENT_PRECLEAN,
                "[CMS-concurrent-preclean:"));
        gcLogEventParsers.add(new ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum.CMS_CONCURRENT_ABORTABLE_PRECLEAN,
                "[CMS-concurrent-abortable-preclean:"));
        gcLogEventParsers.add(new ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum.CMS_CONCURRENT_SWEEP,
                "[CMS-concurrent-sweep:"));
        gcLogEventParsers.add(new ConcurrentPhaseParserCmsEightImpl(GcPhaseEnum.CMS_CONCURRENT_RESET,
                "[CMS-concurrent-reset:"));
        gcLogEventParsers.add(new LinearityParserCmsEightImpl());
        // The heap parser is last, so it sees each record after all the pause and phase parsers.
        gcLogEventParsers.add(new HeapPrintParserEightImpl());
    }

    public CmsLogEightReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        // The collector is recorded as CMS in the metrics. No file is opened until read().
        super(parseDirPath, logDirPath, jvm, GarbageEnum.CMS);
    }

    @Override
    public void parseLine(String line) throws IOException {
        // Every record is passed to all parsers in this order.
        gcLogEventParsers.forEach(item -> item.parseGcLogLine(line, gcLogEventCollector));
    }

    @Override
    public String readLine() throws IOException {
        return readJoinedLine(singleReadStartWithLine, skipStartWithLine, skipContainsWithLine);
    }

}
