/*
 * Deduplicates sampled stack traces and merges them into one call tree. updateStackTrace converts
 * each event's stack into frame ids through a shared FrameWithMark. initStackTrace gives each
 * distinct frame-id list a trace id, and addStackTrace counts how often each trace id occurs in
 * tracePool. createStackTree is meant to run after all events have been fed in; it merges every
 * counted trace into stackNode, which persistentIOStackTrace then saves.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.hprof.structure.Int2ObjectMap;
import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class BasicStackTrace extends StackTraceHandler {
    private StackNode stackNode;

    @JsonIgnore
    private int ident = 0;

    @JsonIgnore
    private Map<String, Integer> traceMapping = new HashMap<>(16);

    @JsonIgnore
    private Int2ObjectMap<List<Integer>> framesPool = new Int2ObjectMap<>(List.class, 32);

    @JsonIgnore
    private Map<Integer, StackTraceWithMark> tracePool = new HashMap<>(16);

    @Override
    public void updateStackTrace(RecordedEvent event, FrameWithMark frameWithMark) {
        RecordedStackTrace stackTrace = event.getStackTrace();
        // Events recorded without a stack trace are skipped and add no count.
        if (stackTrace != null) {
            List<Integer> framesWithMark = frameWithMark.transform2StackTraceWithMark(stackTrace);
            Integer id = initStackTrace(framesWithMark);
            addStackTrace(id);
        }
    }

    public Integer initStackTrace(List<Integer> frames) {
        // The list's string form, such as "[3, 1, 2]", is the dedup key, so equal frame sequences
        // share one id. Ids are handed out from 0 upward in first-seen order.
        String key = frames.toString();
        Integer id = traceMapping.get(key);
        if (id == null) {
            id = ident;
            traceMapping.put(key, id);
            framesPool.put(id, frames);
            ident++;
        }
        return id;
    }

    private void addStackTrace(Integer id) {
        tracePool.putIfAbsent(id, new StackTraceWithMark(id));
        tracePool.get(id).increaseCount();
    }

    @Override
    public void createStackTree() {
        // The tree is rebuilt from a fresh root on each call, so calling this again does not
        // double the counts.
        stackNode = new StackNode(0, 0, new ArrayList<>(), new Int2ObjectMap<>(StackNode.class));
        for (StackTraceWithMark maker : tracePool.values()) {
            StackNode.merge(stackNode, framesPool.get(maker.getStackTrace()), maker.getCount());
        }
    }

    @Override
    public void persistentIOStackTrace(String key, ObjectPersistentUtil objectPersistentUtil) {
        // Saves the tree built by the last createStackTree call under the given key.
        objectPersistentUtil.saveIndexAndContentToFile(stackNode, key);
    }
}
