/*
 * Interns stack frames as integer ids that are shared across traces. transform2StackTraceWithMark
 * maps each frame's class name, method name and descriptor to an id, starting at 1, and keeps the
 * first RecordedFrame seen for each id. createFramePool later turns those frames into readable
 * signatures keyed by id. Id 0 is reserved for the "root" entry the constructor adds.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.Getter;
import lombok.Setter;

/**
 * StackTrace内的Frame缓存
 */
@Getter
@Setter
public class FrameWithMark {
    // 方法 string 到 ident
    private HashMap<String, Integer> markedFrame = new HashMap<>();

    // 方法 ident 到 string
    private HashMap<Integer, String> framePool = new HashMap<>();

    // 方法 ident 到 方法
    private HashMap<Integer, RecordedFrame> recordFramePool = new HashMap<>();

    // 方法 ident 为当前方法名 ID
    private int ident = 1;

    public FrameWithMark() {
        framePool.put(0, "root");
    }

    /**
     * 变换栈
     *
     * @param recordedStackTrace 栈
     * @return 栈帧
     */
    public List<Integer> transform2StackTraceWithMark(RecordedStackTrace recordedStackTrace) {
        List<Integer> framesWithMark = new ArrayList<>(recordedStackTrace.getFrames().size());
        recordedStackTrace.getFrames().forEach((recordedFrame) -> {
            // The key joins type name, method name and descriptor with no separator. Frames from
            // the same method at different lines therefore get the same id.
            String frameWithMark = recordedFrame.getMethod().getType().getName() + recordedFrame.getMethod().getName()
                    + recordedFrame.getMethod().getDescriptor();
            if (markedFrame.get(frameWithMark) == null) {
                markedFrame.put(frameWithMark, ident);
                ident++;
            }
            Integer id = markedFrame.get(frameWithMark);
            framesWithMark.add(id);
            // putIfAbsent keeps the first frame seen for an id, and only that frame is used later
            // to render its signature.
            recordFramePool.putIfAbsent(id, recordedFrame);
        });
        return framesWithMark;
    }

    /**
     * 创建帧映射表
     *
     * @return 映射表
     */
    public HashMap<Integer, String> createFramePool() {
        // Fills framePool from every interned frame and returns the live map, not a copy,
        // including the root at id 0. Repeat calls rewrite the same entries.
        recordFramePool.forEach((ident, recordedFrame) ->
        {
            framePool.put(ident, SamplingMethodSignatureParse.parseClassName(recordedFrame.getMethod().getType().getName())
                    + " " + recordedFrame.getMethod().getName() + SamplingMethodSignatureParse
                    .parseFramesDescriptor(recordedFrame.getMethod().getDescriptor()));
        });
        return framePool;
    }
}
