/*
 * Turns the monitor lines of the current thread block, such as "- locked <id> (a Type)", into
 * monitor records and thread-to-monitor relations in the collector. It reads the tid that
 * ThreadInfoParserImpl has just put into the shared threadMap, so it must run after that parser
 * within the same init and clear cycle.
 */
package com.huawei.r2d2.be.thread.parse;

import com.huawei.r2d2.be.thread.ThreadDumpEventParser;
import com.huawei.r2d2.be.thread.collector.ThreadDumpEventCollector;
import com.huawei.r2d2.be.thread.entity.MonitorInfoDto;
import com.huawei.r2d2.be.thread.entity.ThreadMonitorRelationDto;
import com.huawei.r2d2.be.thread.util.ThreadParseUtils;

/**
 * MonitorInfoParserImpl
 */
public class MonitorInfoParserImpl extends ThreadDumpEventInitParser implements ThreadDumpEventParser {
    private static final String MONITOR_LOCKED = "LOCKED";
    
    private static final String MONITOR_WAITTING = "WAITING";
    
    @Override
    public void parseThreadDumpLine(String line, ThreadDumpEventCollector collector) {
        if (ThreadDumpEventInitParser.monitorAll.size() == 0) {
            return;
        }
        
        for (String monitor : monitorAll) {
            // A line containing "locked" after its first character counts as LOCKED; every other
            // monitor line, such as waiting to lock or waiting on, counts as WAITING.
            String status = monitor.indexOf("locked") > 0 ? MONITOR_LOCKED : MONITOR_WAITTING;
            if (!monitor.contains("<")) {
                continue;
            }
            String sub = monitor.substring(monitor.indexOf("<"));
            String monitorId = ThreadParseUtils.getSubString(sub, '<', '>');
            if (monitorId.contains("no object reference available")) {
                continue;
            }
            // For "(a java.lang.Object)" the split gives "a" and "java.lang.Object", and the last
            // token becomes the monitor name.
            String[] names = ThreadParseUtils.getSubString(sub, '(', ')').split(" ");
            String monitorName = names[names.length - 1];
            ThreadMonitorRelationDto threadMonitorRelationDto =
                ThreadMonitorRelationDto.builder().monitorId(monitorId).monitorName(monitorName)
                    .tid(ThreadDumpEventInitParser.threadMap.get("tid")).status(status).build();
            MonitorInfoDto monitorInfoDto = MonitorInfoDto.builder().monitorId(monitorId).monitorName(monitorName)
                .build();
            collector.getMonitorInfos().add(monitorInfoDto);
            // The key joins id, tid and status, so one thread holding a monitor on two lines gives
            // one relation, while LOCKED and WAITING on the same monitor stay separate.
            String key = monitorId + ThreadDumpEventInitParser.threadMap.get("tid") + status;
            collector.getThreadMonitorRelationMap().put(key, threadMonitorRelationDto);
        }
    }
}
