/*
 * Reads generational ZGC unified-logging output. Each line comes from the shared unified-line
 * reader and goes to parseUnifiedLine, together with this class's three generational ZGC event
 * parsers and its table of per-level tag sets. Both collections are static, built once at class
 * load and shared by every instance.
 */
package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.generationalzgc.GcInfoParserImpl;
import com.huawei.r2d2.be.gc.parse.impl.generationalzgc.GcLogMemoryParserImpl;
import com.huawei.r2d2.be.gc.parse.impl.generationalzgc.GcRefinementParserImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * GenerationalZgc收集器的gc文件解析器
 * 
 */
@Slf4j
public class GenerationalZgcLogReader extends AbstractGcLogReader {
    private static List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();
    /**
     * Maps a log level ("info", "debug") to the tag combinations passed to parseUnifiedLine for
     * that level.
     */
    private static Map<String, Set<String>> continueLevelTags = new HashMap<>();

    static {
        gcLogEventParsers.add(new GcInfoParserImpl());
        gcLogEventParsers.add(new GcLogMemoryParserImpl());
        gcLogEventParsers.add(new GcRefinementParserImpl());
        Set<String> infoSet = new HashSet<>();
        infoSet.add("gc");
        infoSet.add("gc,phases");
        infoSet.add("gc,heap");
        // At info level, the tags "gc", "gc,phases" and "gc,heap" are accepted.
        continueLevelTags.put("info", infoSet);
        infoSet = new HashSet<>();
        infoSet.add("gc,heap");
        infoSet.add("gc,phases");
        // At debug level, only "gc,heap" and "gc,phases" are listed, so a plain "gc" tag is not
        // among them.
        continueLevelTags.put("debug", infoSet);
    }

    public GenerationalZgcLogReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.GENERATIONAL_ZGC);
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
