package com.huawei.r2d2.be.thread;

import com.huawei.r2d2.be.thread.collector.ThreadDumpEventCollector;

/**
 * ThreadDumpEventParser
 *
 */
public interface ThreadDumpEventParser {
    /**
     * parseThreadDumpLine
     *
     * @param line line
     * @param threadDumpEventCollector threadDumpEventCollector
     */
    void parseThreadDumpLine(String line, ThreadDumpEventCollector threadDumpEventCollector);
}
