/*
 * Groups threads by identical call stack. The non-monitor lines of the current block are joined
 * into one text. If the collector already holds a StackInfoDto with that text, its count rises and
 * this thread's tid is appended; otherwise a new entry is made with the current stackId. It reads
 * the tid set in threadMap by ThreadInfoParserImpl, so it must run after that parser.
 */
package com.huawei.r2d2.be.thread.parse;

import com.huawei.r2d2.be.thread.ThreadDumpEventParser;
import com.huawei.r2d2.be.thread.collector.ThreadDumpEventCollector;
import com.huawei.r2d2.be.thread.constants.ThreadConstant;
import com.huawei.r2d2.be.thread.entity.StackInfoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * StackInfoParserImpl
 */
public class StackInfoParserImpl extends ThreadDumpEventInitParser implements ThreadDumpEventParser {
    @Override
    public void parseThreadDumpLine(String line, ThreadDumpEventCollector collector) {
        if (ThreadDumpEventInitParser.stacks.size() == 0) {
            return;
        }
        
        // Built exactly like stackText in ThreadInfoParserImpl, so the match here and the stackId
        // reuse there find the same entry.
        StringBuilder stack = new StringBuilder();
        for (String stackLine : ThreadDumpEventInitParser.stacks) {
            stack.append(stackLine).append(ThreadConstant.NEW_LINE);
        }
        
        // Linear scan over every collected stack for each thread; only the first match is updated.
        List<StackInfoDto> stackInfo = collector.getStackInfos().stream()
            .filter(item -> item.getCallStack().equals(stack.toString())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(stackInfo)) {
            Integer count = stackInfo.get(0).getQuantity();
            stackInfo.get(0).setQuantity(++count);
            stackInfo.get(0).getTids().add(ThreadDumpEventInitParser.threadMap.get("tid"));
            return;
        }
        String status = "";
        // State is the first token of the first line after the header that is a known state, e.g.
        // "java.lang.Thread.State: BLOCKED (on object monitor)" gives BLOCKED; it stays "" if none
        // matches.
        String[] subs = ThreadDumpEventInitParser.stackAll.get(0).split(" ");
        for (String sub : subs) {
            if (ThreadInfoParserImpl.threadStates.contains(sub)) {
                status = sub;
                break;
            }
        }
        List<String> tids = new ArrayList<>();
        tids.add(ThreadDumpEventInitParser.threadMap.get("tid"));
        
        StackInfoDto stackInfoDto = StackInfoDto.builder().stackId(ThreadDumpEventInitParser.stackId)
            .callStack(stack.toString()).tids(tids).status(status).quantity(1).build();
        collector.getStackInfos().add(stackInfoDto);
    }
}
