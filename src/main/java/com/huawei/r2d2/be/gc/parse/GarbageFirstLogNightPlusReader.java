/*
 * Reads G1 logs in the JDK 9 and later unified logging format. readLine and parseLine hand off to
 * readUnifiedLine and parseUnifiedLine in the base class. parseLine passes the static
 * level-to-tags table and this reader's own list of five parsers. The table is filled once per
 * class and the parser list once per instance.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.GcCpuInfoParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcInfoParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcLogMemoryParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcMarkingParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcRefinementParserNightImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * G1收集器的gc文件解析器 提供9及以上版本（统一日志格式）解析方式
 *
 */
@Slf4j
public class GarbageFirstLogNightPlusReader extends AbstractGcLogReader {
    /**
     * Maps a level to the tags that are parsed. Lines with any other level or tag only update the
     * uptime.
     */
    private static Map<String, Set<String>> continueLevelTags = new HashMap<>();
    /**
     * Every line that passes the level/tag filter goes to these parsers in this order. They keep
     * state between lines (GC number, heap step), so each reader has its own.
     */
    private List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();

    static {
        // Tags are stored exactly as written, comma-joined, and are matched as whole strings.
        Set<String> infoSet = new HashSet<>();
        infoSet.add("gc");
        infoSet.add("gc,cpu");
        infoSet.add("gc,heap");
        infoSet.add("gc,marking");
        infoSet.add("gc,phases");
        continueLevelTags.put("info", infoSet);
        // A new set is made for the debug level instead of clearing infoSet, because the info
        // entry still refers to the first set.
        infoSet = new HashSet<>();
        infoSet.add("gc,heap");
        infoSet.add("gc,phases");
        // At debug level only heap and phases lines pass the filter; plain gc, cpu and marking
        // lines at debug level are skipped.
        continueLevelTags.put("debug", infoSet);
    }

    public GarbageFirstLogNightPlusReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.G1);
        // The parsers are added in this order, which is the order parseUnifiedLine receives them.
        gcLogEventParsers.add(new GcInfoParserNightImpl());
        gcLogEventParsers.add(new GcCpuInfoParserNightImpl());
        gcLogEventParsers.add(new GcLogMemoryParserNightImpl());
        gcLogEventParsers.add(new GcMarkingParserNightImpl());
        gcLogEventParsers.add(new GcRefinementParserNightImpl());
    }

    @Override
    public void parseLine(String line) {
        parseUnifiedLine(line, continueLevelTags, gcLogEventParsers);
    }

    @Override
    public String readLine() throws IOException {
        return readUnifiedLine();
    }
}
