/*
 * Turns MonitorClassInfo records into flat view objects, copying name, count, thread figures,
 * duration and stack tree while dropping the per-thread and per-instance lists.
 * getMonitorClassViews is an instance method, but it reads none of its receiver's fields.
 */
package com.huawei.r2d2.be.jfr.dto.monitor;

import com.huawei.r2d2.be.jfr.dto.BasicDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 *  视图
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MonitorClassView extends BasicDto {
    private String className;

    private int count;

    private int diffThreads;
    private int totalCountAddr;
    private long totalDuration;
    private int totalThread;
    private MonitorStackTraceTreeNode stackTraces;

    /**
     * Builds a new list with one view per input, in the collection's iteration order; an empty
     * collection gives an empty list, and a null one throws at the loop.
     */
    public List<MonitorClassView> getMonitorClassViews(Collection<MonitorClassInfo> infoCollection) {
        List<MonitorClassView> list = new ArrayList<>();
        for (MonitorClassInfo classInfo : infoCollection) {
            MonitorClassView view = new MonitorClassView();
            view.setClassName(classInfo.getClassName());
            view.setCount(classInfo.getCount());
            view.setDiffThreads(classInfo.getDiffThreads());
            view.setTotalDuration(classInfo.getTotalDuration());
            view.setTotalThread(classInfo.getTotalThread());
            // The tree is passed by reference, so the view and the info share the same nodes.
            view.setStackTraces(classInfo.getStackTraces());
            list.add(view);
        }
        return list;
    }
}
