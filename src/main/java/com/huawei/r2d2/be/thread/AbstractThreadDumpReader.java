/*
 * Base for thread-dump readers that feed text from a dump file into a ThreadDumpEventCollector and
 * then save the collected result. The constructor builds the collector and opens the input. read
 * pulls records through the subclass's readLine, keeps those whose first line looks like a thread
 * header, passes them to the subclass's parseLine, and finally saves under parseDirPath. read
 * closes the stream, so one instance reads once. cancel sets a flag that the loop checks before
 * each record.
 */
package com.huawei.r2d2.be.thread;

import com.huawei.r2d2.be.server.util.RegexUtil;
import com.huawei.r2d2.be.thread.collector.ThreadDumpEventCollector;
import com.huawei.r2d2.be.thread.constants.ThreadConstant;
import com.huawei.r2d2.be.thread.interceptor.ThreadDumpSuggestionInterceptor;
import com.huawei.thor.profiler.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import liquibase.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * threadDumpReader
 *
 */
@Slf4j
public abstract class AbstractThreadDumpReader {
    protected ThreadDumpEventCollector threadDumpEventCollector;
    protected String threadDirPath;
    protected String parseDirPath;
    protected List<File> threadFiles;
    protected LineNumberReader threadDumpRead;
    protected String lastLine;
    protected boolean isCancel;

    /**
     * AbstractThreadDumpReader construct
     *
     * @param parseDirPath parseDirPath
     * @param threadDirPath threadDirPath
     * @param jvm the jvm data
     * @throws IOException exception
     */
    protected AbstractThreadDumpReader(String parseDirPath, String threadDirPath, String jvm) throws IOException {
        this.threadDumpEventCollector = ThreadDumpEventCollector.builder()
                .threadInfoMap(new HashMap<>(ThreadConstant.INIT_CAPACITY))
                .monitorInfos(new ArrayList<>(ThreadConstant.INIT_CAPACITY))
                .stackInfos(new ArrayList<>(ThreadConstant.INIT_CAPACITY))
                .threadMonitorRelationMap(new HashMap<>(ThreadConstant.INIT_CAPACITY))
                .threadDumpSuggestionInterceptor(new ThreadDumpSuggestionInterceptor(jvm))
                .build();
        this.parseDirPath = parseDirPath;
        this.threadDirPath = threadDirPath;
        this.lastLine = "";
        // For a directory only the first entry returned by listFiles is opened, and listFiles
        // gives no defined order; an empty directory fails at get(0) and a null listing fails at
        // requireNonNull.
        File file = new File(threadDirPath);
        if (file.isDirectory()) {
            this.threadFiles = Arrays.asList(Objects.requireNonNull(file.listFiles()));
            this.threadDumpRead = new LineNumberReader(
                    new InputStreamReader(new FileInputStream(this.threadFiles.get(0)), StandardCharsets.UTF_8),
                    8192);
        } else {
            this.threadDumpRead = new LineNumberReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8),
                    8192);
        }
    }

    /**
     * read thread file
     *
     * @throws IOException IOException
     */
    public void read() throws IOException {
        try {
            // The loop ends on cancel or once readLine returns a value that Strings.isNotEmpty
            // rejects; one returned record may span several lines.
            for (String line; !this.isCancel && Strings.isNotEmpty(line = readLine()); ) {
                if (this.checkLine(line)) {
                    parseLine(line);
                } else {
                    log.warn("The text format is incorrect. The text is {}", line);
                }
            }
        } finally {
            // The stream is closed even when parsing throws, and in that case the collector is not
            // saved.
            if (Objects.nonNull(this.threadDumpRead)) {
                this.threadDumpRead.close();
            }
        }
        // Saving also runs after a cancel, so a cancelled read still stores what was collected so
        // far.
        this.threadDumpEventCollector.saveCollectorInfo(this.parseDirPath);
    }

    /**
     * check line
     *
     * @param line line
     * @return boolean
     */
    public boolean checkLine(String line) {
        if (StringUtil.isEmpty(line)) {
            return false;
        }
        // Only the first line of a record is checked: it must start with a quoted thread name, as
        // in "main" #1 prio=5 tid=0x1, and must contain tid somewhere.
        String[] lines = line.split(System.lineSeparator());
        String threadInfo = lines[0];
        return RegexUtil.match("^\"[^\"]*\"[^=]*(=[^=]*)*[^=]*$", threadInfo, 100)
                && threadInfo.contains("tid");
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
     * @return string
     * @throws IOException exception
     */
    public abstract String readLine() throws IOException;

    /**
     * cancel
     */
    public void cancel() {
        this.isCancel = true;
    }

    /**
     * isCancel
     *
     * @return true/false
     */
    public boolean isCancel() {
        return this.isCancel;
    }
}
