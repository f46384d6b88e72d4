package com.huawei.r2d2.be.thread.parse;

import com.huawei.r2d2.be.thread.constants.ThreadConstant;
import com.huawei.r2d2.be.thread.util.ThreadParseUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ThreadDumpEventInitParser
 */
public class ThreadDumpEventInitParser {
    /**
     * header line of the current thread
     */
    protected static String threadInfo = "";
    
    /**
     * all lines after the thread header
     */
    protected static final ArrayList<String> stackAll = new ArrayList<>(ThreadConstant.INIT_CAPACITY);
    
    /**
     * monitor lines, e.g. "- locked <0x...> (a java.lang.Object)"
     */
    protected static final ArrayList<String> monitorAll = new ArrayList<>(ThreadConstant.INIT_CAPACITY);
    
    /**
     * lines after the thread header that are not monitor lines
     */
    protected static final ArrayList<String> stacks = new ArrayList<>(ThreadConstant.INIT_CAPACITY);
    
    /**
     * key/value pairs parsed from the thread header, e.g. tid, nid; cleared after each thread
     */
    protected static HashMap<String, String> threadMap = new HashMap<>();
    
    /**
     * stackId
     */
    protected static String stackId;
    
    /**
     * init field
     *
     * @param line line
     */
    public static void init(String line) {
        // All state is static and shared by every parser, so init, the parsers and clear must run
        // as one unit under the class lock. The first line is the thread header.
        String[] lines = line.split(ThreadConstant.NEW_LINE);
        threadInfo = lines[0];
        // A new 10-character id per block; ThreadInfoParserImpl replaces it when the stack text is
        // already known.
        stackId = ThreadParseUtils.generate(10);
        for (int i = 1; i < lines.length; i++) {
            // Trimmed lines like "- locked <0x1> (a X)" are monitor lines; every line, either
            // kind, also goes to stackAll.
            if (!ThreadParseUtils.checkFormat(lines[i].trim(), "-[^-<]*<[^->]*>.*")) {
                stacks.add(lines[i]);
            } else {
                monitorAll.add(lines[i]);
            }
            stackAll.add(lines[i]);
        }
    }
    
    
    /**
     * clean field
     */
    public static void clear() {
        // stackId is not reset here; init overwrites it for each block.
        threadInfo = "";
        stackAll.clear();
        monitorAll.clear();
        stacks.clear();
        threadMap.clear();
    }
}
