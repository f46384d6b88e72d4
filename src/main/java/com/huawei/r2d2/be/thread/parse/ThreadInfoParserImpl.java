/*
 * Builds one ThreadInfoDto per thread block from its header line and stack lines, and stores it in
 * the collector under its tid. It parses the header's key/value pairs into the shared threadMap,
 * which StackInfoParserImpl and MonitorInfoParserImpl then read. It also reuses the stackId of an
 * identical stack that was already collected, so threads with the same stack share one id.
 * threadStates also serves StackInfoParserImpl as the list of recognized state names.
 */
package com.huawei.r2d2.be.thread.parse;

import com.huawei.r2d2.be.thread.ThreadDumpEventParser;
import com.huawei.r2d2.be.thread.collector.ThreadDumpEventCollector;
import com.huawei.r2d2.be.thread.constants.ThreadConstant;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadInfoDto;
import com.huawei.r2d2.be.thread.util.ThreadParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

import lombok.extern.slf4j.Slf4j;

/**
 * ThreadInfoParserImpl
 */
@Slf4j
public class ThreadInfoParserImpl extends ThreadDumpEventInitParser implements ThreadDumpEventParser {
    
    /**
     * Order matters: getThreadState takes index 0 as RUNNABLE and index 1 as WAITING.
     */
    public static final ArrayList<String> threadStates = new ArrayList<>();
    
    // RUNNABLE,WAITING,TIMED_WAITING,BLOCKED
    static {
        threadStates.add("RUNNABLE");
        threadStates.add("WAITING");
        threadStates.add("TIMED_WAITING");
        threadStates.add("BLOCKED");
    }
    
    @Override
    public void parseThreadDumpLine(String line, ThreadDumpEventCollector collector) {
        
        String[] parses = ThreadDumpEventInitParser.threadInfo.split(" ");
        String threadAddress = "";
        // The header's last token, e.g. "[0x7f00]", is taken as the address with its brackets
        // removed, giving "0x7f00".
        if (parses[parses.length - 1].contains("0x")) {
            threadAddress = parses[parses.length - 1].replace("[", "").replace("]", "");
        }
        // stackContext keeps every line after the header, including monitor lines, while stackText
        // keeps only non-monitor lines so that it matches StackInfoDto.callStack.
        StringBuilder stackContext = new StringBuilder();
        for (String stackLine : ThreadDumpEventInitParser.stackAll) {
            stackContext.append(stackLine).append(ThreadConstant.NEW_LINE);
        }
        StringBuilder stackText = new StringBuilder();
        for (String stackLine : ThreadDumpEventInitParser.stacks) {
            stackText.append(stackLine).append(ThreadConstant.NEW_LINE);
        }
        
        List<StackInfoDto> stack = collector.getStackInfos().stream()
            .filter(item -> item.getCallStack().contentEquals(stackText)).collect(Collectors.toList());
        
        // The random id from init is replaced so this thread points at the existing stack group;
        // StackInfoParserImpl finds the same match and only raises its count.
        if (!stack.isEmpty()) {
            ThreadDumpEventInitParser.stackId = stack.get(0).getStackId();
        }
        
        // Assigns a new map rather than filling the old one; clear() empties whichever map is
        // current at the end of the block.
        ThreadDumpEventInitParser.threadMap = ThreadParseUtils.parseArray2Map(parses);
        
        // The cpu value loses its last two characters, so "12.34ms" gives 12.34, and elapsed loses
        // one, so "5.67s" gives 5.67; a missing key gives null.
        Double cpu = StringUtil.isEmpty(ThreadDumpEventInitParser.threadMap.get("cpu")) ? null
            : Double.valueOf(ThreadDumpEventInitParser.threadMap.get("cpu").substring(0,
            ThreadDumpEventInitParser.threadMap.get("cpu").length() - 2));
        Double elapsed = StringUtil.isEmpty(ThreadDumpEventInitParser.threadMap.get("elapsed")) ? null
            : Double.valueOf(ThreadDumpEventInitParser.threadMap.get("elapsed").substring(0,
            ThreadDumpEventInitParser.threadMap.get("elapsed").length() - 1));
        String threadName = ThreadParseUtils.getSubString(ThreadDumpEventInitParser.threadInfo, '"', '"');
        ThreadInfoDto dto =
            ThreadInfoDto.builder().prio(ThreadDumpEventInitParser.threadMap.get("prio"))
                .osPrio(ThreadDumpEventInitParser.threadMap.get("os_prio")).cpu(cpu)
                .elapsed(elapsed).tid(ThreadDumpEventInitParser.threadMap.get("tid"))
                .nid(ThreadParseUtils.parseHexToString(ThreadDumpEventInitParser.threadMap.get("nid")))
                .threadText(ThreadDumpEventInitParser.threadInfo).threadAddress(threadAddress).name(threadName)
                .stackContext(stackContext.toString()).stackId(ThreadDumpEventInitParser.stackId)
                .type(ThreadDumpEventInitParser.threadInfo.toLowerCase().contains("daemon") ? "Daemon" : "Task")
                .status(getThreadState(threadName)).build();
        
        // Blocks whose header yields no tid are not stored, and a repeated tid replaces the
        // earlier entry.
        if (StringUtil.isNotEmpty(ThreadDumpEventInitParser.threadMap.get("tid"))) {
            collector.getThreadInfoMap().put(ThreadDumpEventInitParser.threadMap.get("tid"), dto);
        }
    }
    
    private String getThreadState(String threadName) {
        String state = "";
        
        // A header with no following lines is judged by its own text: "runnable" gives RUNNABLE
        // and "waiting on condition" gives WAITING; anything else is logged and the state stays
        // "".
        if (ThreadDumpEventInitParser.stackAll.size() == 0) {
            if (ThreadDumpEventInitParser.threadInfo.indexOf("runnable") > 0) {
                state = threadStates.get(0);
            } else if (ThreadDumpEventInitParser.threadInfo.indexOf("waiting on condition") > 0) {
                state = threadStates.get(1);
            } else {
                log.error("the thread {} status is abnormal.", threadName);
            }
        } else {
            // Otherwise the state is the first token of the first stack line that is a known
            // state, the same rule StackInfoParserImpl uses.
            String[] subs = ThreadDumpEventInitParser.stackAll.get(0).split(" ");
            for (String sub : subs) {
                if (threadStates.contains(sub)) {
                    state = sub;
                    break;
                }
            }
        }
        return state;
    }
}
