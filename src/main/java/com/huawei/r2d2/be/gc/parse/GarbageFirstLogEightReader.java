/*
 * Reads a JDK 8 G1 GC log and gives every line, unchanged, to a fixed chain of twelve parsers that
 * record events on the inherited gcLogEventCollector. readLine returns single lines from
 * readFileLine, and parseLine offers each one to every parser in the order they were added. The
 * parser list is static, so all readers of this kind use the same parser instances. The
 * constructor only passes the paths, the JVM name and GarbageEnum.G1 to the base class.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.CleanupParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ConcurrentCleanupParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ConcurrentMarkParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.ConcurrentRootScanParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.DetailGcPauseParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.FullPauseParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcLogMemoryParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcRefinementParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.HeapPrintParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.LinearityParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.RemarkParserEightImpl;
import com.huawei.r2d2.be.gc.parse.impl.SimpleGcPauseParserEightImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * G1收集器的解析文件类 提供8版本解析方式
 *
 */
@Slf4j
public class GarbageFirstLogEightReader extends AbstractGcLogReader {
    /**
     * Shared by all instances; none of them keeps state between lines. Every line goes to these
     * parsers in this order, and each one ignores the lines it does not recognise.
     */
    private static List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();

    static {
        // Pause parsers come first: the detail, memory and times lines that follow a pause line
        // are attached to the pause they have made current.
        gcLogEventParsers.add(new SimpleGcPauseParserEightImpl());
        gcLogEventParsers.add(new DetailGcPauseParserEightImpl());
        gcLogEventParsers.add(new FullPauseParserEightImpl());
        gcLogEventParsers.add(new RemarkParserEightImpl());
        gcLogEventParsers.add(new CleanupParserEightImpl());
        gcLogEventParsers.add(new ConcurrentRootScanParserEightImpl());
        gcLogEventParsers.add(new ConcurrentMarkParserEightImpl());
        gcLogEventParsers.add(new ConcurrentCleanupParserEightImpl());
        gcLogEventParsers.add(new GcRefinementParserEightImpl());
        // The memory, linearity and heap print parsers are added after all the phase parsers, so
        // they see a line only after every phase parser has seen it.
        gcLogEventParsers.add(new GcLogMemoryParserEightImpl());
        gcLogEventParsers.add(new LinearityParserEightImpl());
        gcLogEventParsers.add(new HeapPrintParserEightImpl());
    }

    /**
     * Any IOException comes from the base constructor; this class adds no setup of its own.
     */
    public GarbageFirstLogEightReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.G1);
    }

    @Override
    public void parseLine(String line) throws IOException {
        // forEach never stops early. A line that two parsers both recognise is recorded by both,
        // and an exception from one parser keeps the later parsers from seeing that line.
        gcLogEventParsers.forEach(item -> item.parseGcLogLine(line, gcLogEventCollector));
    }

    @Override
    public String readLine() throws IOException {
        // G1 lines are parsed one by one, as the pause detail lines are indented lines of their
        // own.
        return readFileLine();
    }
}
