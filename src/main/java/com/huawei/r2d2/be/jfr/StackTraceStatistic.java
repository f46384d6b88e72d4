package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.StackTrace;
import com.huawei.r2d2.be.jfr.dto.StackTraceTreeNode;
import com.huawei.r2d2.be.jfr.dto.StackTraceWithCount;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jdk.jfr.consumer.RecordedStackTrace;

import lombok.Data;

/**
 * statistics stackTrace
 **/
@Data
public class StackTraceStatistic {
    /**
     * Record the full amount of stackTrace
     */
    private HashMap<Integer, RecordedStackTrace> recordTracePool;

    /**
     * traceMapping
     */
    private HashMap<String, Integer> traceMapping;

    /**
     * Record the full amount of stackTrace
     */
    private HashMap<Integer, StackTrace> stackTracePool;

    /**
     * Current Id
     */
    private int ident;

    /**
     * Guards the pools, traceMapping and ident so that each new trace gets a unique id across
     * threads.
     */
    private final Lock lock;

    public StackTraceStatistic() {

        // stack trace pools
        this.recordTracePool = new HashMap<>();
        this.traceMapping = new HashMap<>();
        this.stackTracePool = new HashMap<>();

        // id
        this.ident = 0;
        lock = new ReentrantLock();
    }

    /**
     * Every id in traceMap must be present in this statistic's stackTracePool, or a
     * NullPointerException is thrown.
     */
    public static StackTraceTreeNode createTree(Map<Integer, StackTraceWithCount> traceMap,
            StackTraceStatistic stackTraceStatistic) {
        StackTraceTreeNode root = new StackTraceTreeNode("root", "root", 0, new LinkedList<>());

        List<StackTraceWithCount> stackTraceWithCountList = new LinkedList<>(traceMap.values());
        for (StackTraceWithCount stackTraceWithCount : stackTraceWithCountList) {
            List<StackTrace.Frame> frames =
                    stackTraceStatistic.getStackTracePool().get(stackTraceWithCount.getStackTrace()).getFrames();
            StackTraceTreeNode.merge(root, frames, stackTraceWithCount.getCount());
        }

        return root;
    }

    /**
     * Traces whose frames give the same concatenated class names, method names and method
     * descriptors share one id. Ids start at
     * 0 and rise by one per new trace: the first trace gets 0 and a second distinct one gets 1.
     * Seeing the first trace again returns 0 and increases the count for 0 in traceMap.
     */
    public Integer initStacktrace(RecordedStackTrace recordedStackTrace, Map<Integer, StackTraceWithCount> traceMap) {
        // stackTrace to key
        StringBuilder sb = new StringBuilder();
        recordedStackTrace.getFrames().forEach(frame -> sb.append(frame.getMethod().getType().getName())
                .append('.').append(frame.getMethod().getName())
                .append(frame.getMethod().getDescriptor()).append('|'));
        String frame = sb.toString();
        Integer id = null;
        lock.lock();
        try {
            id = traceMapping.get(frame);

            // new stack trace
            if (id == null) {
                id = ident;
                traceMapping.put(frame, ident);

                recordTracePool.put(ident, recordedStackTrace);
                stackTracePool.put(ident, new StackTrace(recordedStackTrace));
                ident++;
            }

            // save stackTrace to map
            addStackTrace(id, traceMap);
        } finally {
            lock.unlock();
        }
        return id;
    }

    /**
     * Does no locking itself. initStacktrace calls it while holding the lock.
     */
    public void addStackTrace(Integer id, Map<Integer, StackTraceWithCount> traceMap) {
        if (traceMap.containsKey(id)) {
            traceMap.get(id).increaseCount();
        } else {
            traceMap.put(id, new StackTraceWithCount(id));
        }
    }
}
