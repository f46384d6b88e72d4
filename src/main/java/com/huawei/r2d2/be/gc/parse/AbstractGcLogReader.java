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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * gcLogReader: reads every file of a GC log directory in name order, hands each record to the
 * subclass's parsers and saves the collected results under the parse directory.
 *
 */
@Slf4j
public abstract class AbstractGcLogReader {
    protected GcLogEventCollector gcLogEventCollector;
    protected String parseDirPath;
    protected List<File> logFiles;
    protected LineNumberReader logRead;
    protected boolean isCancel;

    /**
     * AbstractGcLogReader construct
     *
     * @param parseDirPath directory the results are written to
     * @param logDirPath   log directory, or a single log file
     * @param jvm          the jvm id, may be empty
     * @param garbage      collector of the log
     */
    protected AbstractGcLogReader(String parseDirPath, String logDirPath, String jvm, GarbageEnum garbage) {
        SysMetrics sysMetrics = new SysMetrics();
        sysMetrics.setGarbageName(garbage.name());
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
            this.logFiles = Arrays.stream(Objects.requireNonNull(file.listFiles()))
                    .filter(File::isFile)
                    .filter(item -> !item.getName().endsWith(".zip"))
                    .sorted(Comparator.comparing(File::getName))
                    .collect(Collectors.toList());
        } else {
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
            this.logRead = new LineNumberReader(new InputStreamReader(new FileInputStream(this.logFiles.get(0)),
                    StandardCharsets.US_ASCII), 8192);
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
            if (Objects.nonNull(this.logRead)) {
                this.logRead.close();
            }
        }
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
}
