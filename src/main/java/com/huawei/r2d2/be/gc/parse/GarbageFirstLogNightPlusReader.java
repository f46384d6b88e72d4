package com.huawei.r2d2.be.gc.parse;

import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.parse.impl.GcCpuInfoParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcInfoParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcLogMemoryParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcMarkingParserNightImpl;
import com.huawei.r2d2.be.gc.parse.impl.GcRefinementParserNightImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Every line that passes the level/tag filter goes to these parsers in this order. They keep
     * state between lines (GC number, heap step), so each reader has its own.
     */
    private List<GcLogEventParser> gcLogEventParsers = new ArrayList<>();
    private int readFileIndex = 0;
    /**
     * Taken from the first line and reused for all later lines, so every file must use the same
     * decorators.
     */
    private int uptimeIndex = -1;
    private int uptimeLastIndex = -1;
    private long timestamp = -1;

    static {
        Set<String> infoSet = new HashSet<>();
        infoSet.add("gc");
        infoSet.add("gc,cpu");
        infoSet.add("gc,heap");
        infoSet.add("gc,marking");
        infoSet.add("gc,phases");
        continueLevelTags.put("info", infoSet);
        infoSet = new HashSet<>();
        infoSet.add("gc,heap");
        infoSet.add("gc,phases");
        continueLevelTags.put("debug", infoSet);
    }

    public GarbageFirstLogNightPlusReader(String parseDirPath, String logDirPath, String jvm) throws IOException {
        super(parseDirPath, logDirPath, jvm, GarbageEnum.G1);
        gcLogEventParsers.add(new GcInfoParserNightImpl());
        gcLogEventParsers.add(new GcCpuInfoParserNightImpl());
        gcLogEventParsers.add(new GcLogMemoryParserNightImpl());
        gcLogEventParsers.add(new GcMarkingParserNightImpl());
        gcLogEventParsers.add(new GcRefinementParserNightImpl());
    }

    @Override
    public void parseLine(String line) {
        try {
            // This must come before the tag search, because it sets uptimeLastIndex.
            double uptime = getUptime(line);
            // For "[1.234s][info][gc,start] GC", the tag is the field just before "] " and the
            // level is the bracket field before it.
            int tagEndIndex = line.indexOf("] ", uptimeLastIndex);
            int tagStartSplitIndex = line.lastIndexOf('[', tagEndIndex - 1);
            String tagStr = line.substring(tagStartSplitIndex + 1, tagEndIndex).trim();

            int levelStart = line.lastIndexOf('[', tagStartSplitIndex - 1);
            String levelStr = line.substring(levelStart + 1, tagStartSplitIndex - 1).trim();
            // An unlisted level is swapped for a level whose tag set contains the tag. For
            // "gc,heap" and "gc,phases" either level may come back.
            levelStr = checkLogLevelAndGet(tagStr, levelStr);
            Set<String> levelSet = continueLevelTags.get(levelStr);
            gcLogEventCollector.setUptime(uptime);
            if (Objects.isNull(levelSet) || !levelSet.contains(tagStr)) {
                return;
            }
            gcLogEventCollector.setNightLevel(levelStr);
            gcLogEventCollector.setNightTag(tagStr);
            gcLogEventParsers.forEach(item -> {
                // A parser that sets this flag stops the rest from seeing the line. The flag is
                // reset in readLine().
                if (!gcLogEventCollector.isReadLineNightPlus()) {
                    item.parseGcLogLine(line, gcLogEventCollector);
                }
            });
        } catch (NullPointerException ex) {
            String lineNum = "";
            if (Objects.nonNull(logRead)) {
                lineNum = lineNum + logRead.getLineNumber();
            }
            log.warn("read gc log file warn lineNumber:{}", lineNum);
            log.error("parse gc error, msg :{}", ex.getMessage());
        }
    }

    /**
     * 根据日志内容标签返回对应的日志级别
     * 
     * @param tagStr 标签内容
     * @param levelStr 日志级别
     * @return 日志级别
     */
    private static String checkLogLevelAndGet(String tagStr, String levelStr) {
        if (!Objects.isNull(continueLevelTags.get(levelStr))) {
            return levelStr;
        }

        Optional<String> result = continueLevelTags.keySet().stream()
                .filter(item -> continueLevelTags.get(item).contains(tagStr)).findAny();
        return result.orElse(levelStr);
    }

    /**
     * 获取日志行对应的启动时间（秒）
     * 
     * @param line 每行日志
     * @return 启动时间（秒）
     */
    private double getUptime(String line) {
        // Time-decorated logs give seconds relative to the first line. 2250 ms later gives 2.25.
        if (timestamp != -1) {
            return (readTime(line.substring(1, uptimeLastIndex)) - timestamp) / 1000.0;
        }
        if (uptimeIndex != -1) {
            return Double.parseDouble(line.substring(uptimeIndex, uptimeLastIndex - 1));
        }
        // The first line fixes the mode. With no "s]", the date-time must be the first bracket
        // field.
        int timeEndIndex = line.indexOf("s]");
        if (timeEndIndex == -1) {
            uptimeLastIndex = line.indexOf("]");
            timestamp = readTime(line.substring(1, uptimeLastIndex));
            return 0;
        } else {
            uptimeIndex = line.lastIndexOf("[", line.indexOf("s]")) + 1;
            uptimeLastIndex = line.indexOf("]", uptimeIndex);
            // The end index minus one removes the 's' unit before parsing.
            return Double.parseDouble(line.substring(uptimeIndex, uptimeLastIndex - 1));
        }
    }

    private long readTime(String timeStr) {
        long result = -1;
        try {
            Date date = format.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            log.warn("date time parse warn");
        }
        return result;
    }

    @Override
    public String readLine() throws IOException {
        // "" is returned after the last file is exhausted.
        if (logRead == null) {
            return "";
        }
        String line = logRead.readLine();
        if (Objects.isNull(line)) {
            // Advances to the next file in logFiles order, read as US-ASCII. The line number
            // restarts for each file.
            logRead.close();
            ++readFileIndex;
            if (logFiles.size() <= readFileIndex) {
                logRead = null;
                return "";
            }
            logRead = new LineNumberReader(new InputStreamReader(new FileInputStream(logFiles.get(readFileIndex)),
                    StandardCharsets.US_ASCII), 8192);
            line = logRead.readLine();
        }
        gcLogEventCollector.setReadLineNightPlus(false);
        return line;
    }
}
