/*
 * Drives the parsing of a GC log that is one file or a directory of files. The constructor builds
 * an empty event collector and the ordered file list. read() opens the first file and pulls
 * records through the subclass's readLine(), passing non-empty ones to parseLine(). It stops when
 * every file is exhausted or cancel() is called, then saves the collector under parseDirPath.
 * Subclasses use one of two helper pairs: readUnifiedLine()/parseUnifiedLine() for the
 * bracket-decorated JDK 9+ format, or readJoinedLine() for JDK 8 records that span several lines.
 * File position, uptime decoding and the date parser are instance state, so a reader makes one
 * pass over one log.
 */
package com.huawei.r2d2.be.gc.parse;

import com.google.common.util.concurrent.AtomicDouble;
import com.huawei.r2d2.be.gc.code.GarbageEnum;
import com.huawei.r2d2.be.gc.dto.SysMetrics;
import com.huawei.r2d2.be.gc.entity.base.GcLogEventCollector;
import com.huawei.r2d2.be.gc.interceptor.GcLogSuggestionInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * gcLogReader: reads every file of a GC log directory in name order, hands each record to the
 * subclass's parsers and saves the collected results under the parse directory.
 *
 */
@Slf4j
public abstract class AbstractGcLogReader {
    /**
     * Accumulates every result of the parse. Each parser receives it with every line, and read()
     * writes it out at the end.
     */
    protected GcLogEventCollector gcLogEventCollector;
    protected String parseDirPath;
    protected List<File> logFiles;
    /**
     * The reader of the current file. It is null before read() and is set back to null once the
     * last file ends, which is how the end of input is recognised.
     */
    protected LineNumberReader logRead;
    protected boolean isCancel;
    /**
     * Position in logFiles of the file logRead is on. Only openNextFile advances it.
     */
    private int readFileIndex = 0;
    /**
     * Parses date-time decorations of the form year-month-day 'T' hour:minute:second.millis
     * followed by a numeric zone offset. SimpleDateFormat is not thread-safe, so this fits one
     * reader per thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * The uptime start is taken from the first line and reused for all later lines, so every file
     * must use the same decorators; the end is found again on each uptime-decorated line.
     */
    private int uptimeIndex = -1;
    /**
     * Index of the ']' that closes the uptime or date-time field. The tag search in
     * parseUnifiedLine starts from here.
     */
    private int uptimeLastIndex = -1;
    /**
     * Set only when the first line carries a date-time instead of an uptime. Uptimes are then
     * measured from that first line.
     */
    private long timestamp = -1;

    /**
     * AbstractGcLogReader construct
     *
     * @param parseDirPath directory the results are written to
     * @param logDirPath   log directory, or a single log file
     * @param jvm          the jvm id, may be empty
     * @param garbage      collector of the log
     */
    protected AbstractGcLogReader(String parseDirPath, String logDirPath, String jvm, GarbageEnum garbage) {
        // The collector name is the only metric set at construction.
        SysMetrics sysMetrics = new SysMetrics();
        sysMetrics.setGarbageName(garbage.name());
        // Every list, map and counter is created empty or at zero, so the parsers only add to
        // existing containers.
        this.gcLogEventCollector = GcLogEventCollector.builder()
                .gcEventList(new ArrayList<>())
                .gcDetailList(new ArrayList<>())
                .zgcDetailList(new ArrayList<>())
                .gcLogMemoryInfos(new ArrayList<>())
                .linearityList(new ArrayList<>())
                .causeInfoMap(new HashMap<>())
                .pauseIntervalInfoMap(new HashMap<>())
                .realTimeCount(new AtomicDouble(0D))
                .sysAndUserCount(new AtomicDouble(0D))
                .gcSumPauseTime(new AtomicDouble(0D))
                .sysMetrics(sysMetrics)
                .gcLogSuggestionInterceptor(new GcLogSuggestionInterceptor(jvm))
                .build();
        this.parseDirPath = parseDirPath;
        // Rotated or transferred files are read one after another in name order; a directory
        // holds only regular files, the transferred zip archives are skipped.
        File file = new File(logDirPath);
        if (file.isDirectory()) {
            // listFiles() returns null when the directory cannot be listed, and requireNonNull
            // turns that into a NullPointerException here.
            this.logFiles = Arrays.stream(Objects.requireNonNull(file.listFiles()))
                    .filter(File::isFile)
                    .filter(item -> !item.getName().endsWith(".zip"))
                    .sorted(Comparator.comparing(File::getName))
                    .collect(Collectors.toList());
        } else {
            // A path that is not a directory is taken as the only log file. It is not checked
            // here, so a missing file fails with an IOException when read() opens it.
            this.logFiles = new ArrayList<>(List.of(file));
        }
    }

    /**
     * read gc log files
     *
     * @throws IOException a file cannot be read
     */
    public void read() throws IOException {
        // The first file is opened only here, so a reader that is built just to check the log
        // holds no open file.
        if (!this.logFiles.isEmpty()) {
            // An empty directory leaves logRead null, so the first readLine() returns "" and the
            // loop ends at once.
            this.logRead = openLogFile(this.logFiles.get(0));
        }
        try {
            // readLine() gives "" for a blank line, null when the next file is empty and, once the
            // last file is exhausted, "" with logRead set to null, which ends the loop. A
            // cancelled read still saves what was collected.
            while (!this.isCancel) {
                String line = readLine();
                if (Objects.isNull(this.logRead) && (Objects.isNull(line) || line.isEmpty())) {
                    break;
                }
                if (Objects.nonNull(line) && !line.isEmpty()) {
                    parseLine(line);
                }
            }
        } finally {
            // After a normal end logRead is already null. This closes the file left open by a
            // cancel or an exception.
            if (Objects.nonNull(this.logRead)) {
                this.logRead.close();
            }
        }
        // Reached only when reading ends without an exception. A read that throws saves nothing.
        this.gcLogEventCollector.saveCollectorInfo(this.parseDirPath);
    }

    /**
     * parseLine
     *
     * @param line line
     * @throws IOException IO exception
     */
    public abstract void parseLine(String line) throws IOException;

    /**
     * abstract method for readLine
     *
     * @return the next record, "" once every file is read
     * @throws IOException exception
     */
    public abstract String readLine() throws IOException;

    /**
     * cancel
     */
    public void cancel() {
        // Only read()'s loop checks this flag, so a cancel takes effect before the next line is
        // read.
        this.isCancel = true;
    }

    /**
     * parseLine of the unified-logging (JDK 9+) readers: splits the tag and level off the line and
     * hands a line whose level/tag is listed to the parsers.
     *
     * @param line line
     * @param continueLevelTags the reader's map of a level to the tags that are parsed
     * @param gcLogEventParsers the reader's parsers, in the order they see the line
     */
    protected void parseUnifiedLine(String line, Map<String, Set<String>> continueLevelTags,
            List<GcLogEventParser> gcLogEventParsers) {
        try {
            // This must come before the tag search, because it sets uptimeLastIndex.
            double uptime = getUptime(line);
            // For "[1.234s][info][gc,start] GC", the tag is the field just before "] " and the
            // level is the bracket field before it.
            int tagEndIndex = line.indexOf("] ", uptimeLastIndex);
            // For "[1.234s][info][gc,start] GC(0)", uptimeLastIndex is 7, so tagEndIndex is 23 and
            // tagStartSplitIndex is 14, which gives the tag "gc,start". levelStart is 8, which
            // gives the level "info". trim() removes the padding spaces that unified logging puts
            // inside fields.
            int tagStartSplitIndex = line.lastIndexOf('[', tagEndIndex - 1);
            String tagStr = line.substring(tagStartSplitIndex + 1, tagEndIndex).trim();

            int levelStart = line.lastIndexOf('[', tagStartSplitIndex - 1);
            String levelStr = line.substring(levelStart + 1, tagStartSplitIndex - 1).trim();
            // An unlisted level is swapped for a level whose tag set contains the tag. For a tag
            // listed under both levels (e.g. "gc,heap") either level may come back.
            levelStr = checkLogLevelAndGet(continueLevelTags, tagStr, levelStr);
            Set<String> levelSet = continueLevelTags.get(levelStr);
            // The uptime is recorded for every decoded line, including lines whose tag is not
            // parsed.
            gcLogEventCollector.setUptime(uptime);
            if (Objects.isNull(levelSet) || !levelSet.contains(tagStr)) {
                return;
            }
            // The chosen level and tag are left on the collector for the parsers to read.
            gcLogEventCollector.setNightLevel(levelStr);
            gcLogEventCollector.setNightTag(tagStr);
            gcLogEventParsers.forEach(item -> {
                // A parser that sets this flag stops the rest from seeing the line. The flag is
                // reset in readUnifiedLine().
                if (!gcLogEventCollector.isReadLineNightPlus()) {
                    item.parseGcLogLine(line, gcLogEventCollector);
                }
            });
        } catch (NullPointerException ex) {
            // Only a NullPointerException is caught. Such a line is logged with its number within
            // the current file and skipped. Other runtime errors, such as a substring out of range
            // or a NumberFormatException, propagate out of read().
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
     * @param continueLevelTags 各日志级别解析的标签
     * @param tagStr 标签内容
     * @param levelStr 日志级别
     * @return 日志级别
     */
    private static String checkLogLevelAndGet(Map<String, Set<String>> continueLevelTags, String tagStr,
            String levelStr) {
        // A level that has its own entry is kept even when that entry lacks the tag; the caller
        // then drops the line.
        if (!Objects.isNull(continueLevelTags.get(levelStr))) {
            return levelStr;
        }

        Optional<String> result = continueLevelTags.keySet().stream()
                .filter(item -> continueLevelTags.get(item).contains(tagStr)).findAny();
        // When no level lists the tag, the original level is returned. It has no entry, so the
        // caller skips the line.
        return result.orElse(levelStr);
    }

    /**
     * 获取日志行对应的启动时间（秒）
     * 
     * @param line 每行日志
     * @return 启动时间（秒）
     */
    private double getUptime(String line) {
        // Seconds since the first line. A line 1500 ms later gives 1.5.
        if (timestamp != -1) {
            // Time-decorated lines reuse the first line's field end, so the date-time field must
            // have the same length on every line.
            return (readTime(line.substring(1, uptimeLastIndex)) - timestamp) / 1000.0;
        }
        if (uptimeIndex != -1) {
            // The end is searched again from the saved start, so uptimes may grow in length, for
            // example "9.999s" followed by "10.001s".
            uptimeLastIndex = line.indexOf("]", uptimeIndex);
            return Double.parseDouble(line.substring(uptimeIndex, uptimeLastIndex - 1));
        }
        // No "s]" on the first line means it is time-decorated. In that case the date-time must be
        // the first bracket field.
        int timeEndIndex = line.indexOf("s]");
        // A line such as "[1.234s][info]..." contains "s]" and takes the uptime branch. The field
        // start is the last '[' before "s]", so the uptime need not be the first field.
        if (timeEndIndex == -1) {
            uptimeLastIndex = line.indexOf("]");
            // The first time-decorated line defines time zero. It reports 0, and later lines
            // report their offset from it.
            timestamp = readTime(line.substring(1, uptimeLastIndex));
            return 0;
        } else {
            uptimeIndex = line.lastIndexOf("[", line.indexOf("s]")) + 1;
            uptimeLastIndex = line.indexOf("]", uptimeIndex);
            // uptimeLastIndex - 1 drops the trailing 's', so "1.234s" parses as 1.234.
            return Double.parseDouble(line.substring(uptimeIndex, uptimeLastIndex - 1));
        }
    }

    private long readTime(String timeStr) {
        // On text that does not match the pattern, only a warning is logged and -1 is returned.
        long result = -1;
        try {
            Date date = format.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            log.warn("date time parse warn");
        }

        return result;
    }

    /**
     * readLine of the unified-logging (JDK 9+) readers: the next line, with the parsers' stop flag
     * cleared.
     *
     * @return the next line, null when the next file is empty, "" once every file is read
     * @throws IOException exception
     */
    protected String readUnifiedLine() throws IOException {
        String line = readFileLine();
        // logRead is null only once every file is read; then the flag is left as it is.
        if (Objects.nonNull(logRead)) {
            // Clearing the flag before each new line lets every parser see the line until one of
            // them claims it.
            gcLogEventCollector.setReadLineNightPlus(false);
        }
        return line;
    }

    /**
     * The next line of the log files, one line per record.
     *
     * @return the next line, null when the next file is empty, "" once every file is read
     * @throws IOException exception
     */
    protected String readFileLine() throws IOException {
        // Returns "" once every file in logFiles has been read.
        if (logRead == null) {
            return "";
        }
        String line = logRead.readLine();
        if (Objects.isNull(line)) {
            // At the end of a file the next one is opened and its first line returned. An empty
            // next file gives null, which read() skips, and the following call moves on again.
            if (!openNextFile()) {
                return "";
            }
            line = logRead.readLine();
        }
        return line;
    }

    /**
     * readLine of the JDK 8 readers: joins continuation lines into one record.
     *
     * @param singleReadStartWithLine a line starting with one of these is returned on its own
     * @param skipStartWithLine lines starting with one of these are skipped
     * @param skipContainsWithLine lines containing one of these are skipped
     * @return the next record, "" once every file is read
     * @throws IOException more than 100 continuation lines, or a file cannot be read
     */
    protected String readJoinedLine(List<String> singleReadStartWithLine, List<String> skipStartWithLine,
            List<String> skipContainsWithLine) throws IOException {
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
                if (!openNextFile()) {
                    return "";
                }
                // A record never spans two files. Text gathered from the previous file is
                // discarded.
                lineBuilder = new StringBuilder();
                matchBalance = 0;
                line = logRead.readLine();
            }
            // The single-read check comes before the skip checks, so a single-read line is never
            // skipped. The partial record is a local builder, so the next call starts fresh.
            if (singleReadStartWithLine.stream().anyMatch(line::startsWith)) {
                return line;
            }
            if (skipStartWithLine.stream().anyMatch(line::startsWith)
                    || skipContainsWithLine.stream().anyMatch(line::contains)) {
                // A skipped line does not count toward the 100-line limit.
                continue;
            }
            lineBuilder.append(line);
            matchBalance += sumCharEquals(line);
            // For example, "[GC [PSYoungGen: 1K->0K]" leaves the balance at 1, so the next line "
            // 5K->1K, 0.01 secs]" is appended after a space. That line brings the balance back to
            // 0 and ends the record.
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
            // Objects.equals boxes both chars, and for chars it gives the same result as ==.
            if (Objects.equals(str.charAt(i), '[')) {
                ++result;

            }
            if (Objects.equals(str.charAt(i), ']')) {
                --result;
            }
        }
        return result;
    }

    /**
     * Closes the current file and moves to the next file in list order. Its lines are read as
     * US-ASCII, and line numbering restarts at that file.
     *
     * @return false, with logRead set to null, once every file in logFiles has been read
     * @throws IOException exception
     */
    private boolean openNextFile() throws IOException {
        // Called only while logRead is non-null, because both read helpers return early on null.
        logRead.close();
        ++readFileIndex;
        // On the last file the index moves past the end and logRead becomes null. read() and the
        // read helpers treat that as the end of input.
        if (logFiles.size() <= readFileIndex) {
            logRead = null;
            return false;
        }
        logRead = openLogFile(logFiles.get(readFileIndex));
        return true;
    }

    private static LineNumberReader openLogFile(File file) throws IOException {
        // Bytes outside US-ASCII do not stop reading, because the reader's decoder substitutes
        // them. The buffer holds 8192 chars.
        return new LineNumberReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.US_ASCII),
                8192);
    }
}
