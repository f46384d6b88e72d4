/*
 * Splits a thread dump into per-thread blocks and runs three parsers over each block in a fixed
 * order: thread info, then stacks, then monitors. readLine returns one block, made of a header and
 * its following lines, and keeps the line that starts the next block in lastLine. parseLine loads
 * the block into the static fields of ThreadDumpEventInitParser, runs the parsers against the
 * shared collector, then clears those fields. The order matters because the later parsers read the
 * tid and stackId that ThreadInfoParserImpl sets.
 */
package com.huawei.r2d2.be.thread.parse;

import com.huawei.r2d2.be.thread.AbstractThreadDumpReader;
import com.huawei.r2d2.be.thread.ThreadDumpEventParser;
import com.huawei.r2d2.be.thread.constants.ThreadConstant;
import com.huawei.thor.profiler.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import liquibase.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * ThreadDumpReader
 */
@Slf4j
public class ThreadDumpReader extends AbstractThreadDumpReader {
    
    /**
     * Static and shared by all reader instances; registration order is the order in which the
     * parsers run.
     */
    private static final List<ThreadDumpEventParser> threadDumpEventParsers = new ArrayList<>();
    
    static {
        ThreadDumpReader.threadDumpEventParsers.add(new ThreadInfoParserImpl());
        ThreadDumpReader.threadDumpEventParsers.add(new StackInfoParserImpl());
        ThreadDumpReader.threadDumpEventParsers.add(new MonitorInfoParserImpl());
    }
    
    /**
     * constructor
     * 
     * @param parseDirPath  parseDirPath
     * @param threadDirPath threadDirPath
     * @param jvm  jvm
     * @throws IOException IOException
     */
    public ThreadDumpReader(String parseDirPath, String threadDirPath, String jvm) throws IOException {
        super(parseDirPath, threadDirPath, jvm);
    }
    
    @Override
    public void parseLine(String line) {
        
        // Parser state is static, so locking on the class keeps blocks from concurrent readers
        // apart; init, parsing and clear must stay together inside the lock.
        synchronized (ThreadDumpEventInitParser.class) {
            
            ThreadDumpEventInitParser.init(line);
            threadDumpEventParsers.forEach(item -> item.parseThreadDumpLine(line, threadDumpEventCollector));
            ThreadDumpEventInitParser.clear();
        }
    }
    
    @Override
    public String readLine() throws IOException {
        // An empty string marks the end of input; it is also returned after a deadlock or a long
        // run of blank lines.
        if (threadDumpRead == null) {
            return "";
        }
        
        int blankLinesNum = 0;
        boolean isContinued = true;
        // Starts with the line that ended the previous block, because that line is this block's
        // header.
        StringBuilder lineBuilder = new StringBuilder(Strings.isNotEmpty(lastLine) ? lastLine : "");
        while (isContinued) {
            String line = threadDumpRead.readLine();
            if (Strings.isNotEmpty(line)) {
                // On the deadlock marker the interceptor is flagged and reading stops; nothing
                // after this point is parsed.
                if (match(line, "Found one Java-level deadlock")) {
                    threadDumpEventCollector.getThreadDumpSuggestionInterceptor().setIsDeadLock(true);
                    threadDumpRead.close();
                    return "";
                }
                // Once the block has content, a line that checkLine accepts or the JNI refs footer
                // ends it, and that line is held for the next call.
                if (Strings.isNotEmpty(lineBuilder.toString()) && (checkLine(line) || match(line, "JNI global refs"))) {
                    lastLine = line;
                    return lineBuilder.toString();
                }
                lineBuilder.append(System.lineSeparator()).append(line);
                lastLine = line;
            } else if (Strings.isEmpty(lineBuilder.toString())) {
                // Only blank lines before any content are counted; reaching MAX_BLANK_LINE_NUMBER
                // closes the stream and ends reading.
                blankLinesNum++;
                if (blankLinesNum >= ThreadConstant.MAX_BLANK_LINE_NUMBER) {
                    threadDumpRead.close();
                    return "";
                }
            } else {
                // After a blank line inside a block, a following unindented "Locked ownable" line
                // is joined to it and reading continues; any other line ends the block and becomes
                // lastLine. jstack -l indents that line, so its section becomes a block of its own,
                // which read() skips as not a thread.
                line = threadDumpRead.readLine();
                if (Strings.isNotEmpty(line) && line.startsWith("Locked ownable")) {
                    lineBuilder.append(line);
                    lastLine = line;
                } else {
                    // The line after the blank is not appended; even when it is null it becomes
                    // lastLine and starts the next block.
                    lastLine = line;
                    isContinued = false;
                }
            }
        }
        return lineBuilder.toString();
    }
    
    /**
     * A plain substring test; a null or empty line never matches.
     */
    private boolean match(String line, String pattern) {
        if (StringUtil.isEmpty(line)) {
            return false;
        }
        return line.contains(pattern);
    }
    
}
