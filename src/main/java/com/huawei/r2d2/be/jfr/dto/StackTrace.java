/*
 * Copies a recorded stack trace into plain serializable objects that no longer depend on the
 * recording. StackTrace builds one Frame per recorded frame, in the order getFrames returns them.
 * Each Frame builds a Method from the recorded method, and each Method builds a Type from the
 * class name. Missing parts stay null at every level rather than failing.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.ArrayList;
import java.util.List;

import jdk.jfr.consumer.RecordedClass;
import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedMethod;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可序列化的调用栈, 复制 RecordedStackTrace 中各帧的方法信息, 第一帧为栈顶
 */
@Data
@NoArgsConstructor
public class StackTrace implements PersistentHelper {
    private static final long serialVersionUID = -6102784612829617240L;

    /**
     * 栈帧, 事件没有调用栈时为 null
     */
    private List<Frame> frames;

    public StackTrace(RecordedStackTrace stackTrace) {
        if (stackTrace == null) {
            // frames stays null here, so a trace that was never recorded can be told apart from
            // one recorded with zero frames.
            return;
        }
        List<RecordedFrame> recordedFrames = stackTrace.getFrames();
        // Presized to the frame count, because every recorded frame gets exactly one entry.
        frames = new ArrayList<>(recordedFrames.size());
        for (RecordedFrame recordedFrame : recordedFrames) {
            frames.add(new Frame(recordedFrame));
        }
    }

    /**
     * 栈帧, 方法未知时 method 为 null
     */
    @Data
    @NoArgsConstructor
    public static class Frame implements PersistentHelper {
        private static final long serialVersionUID = 2871950834127650916L;

        private Method method;

        public Frame(RecordedFrame frame) {
            RecordedMethod recordedMethod = frame.getMethod();
            // Frames without a method keep method null, so readers must check it before reading
            // the name.
            if (recordedMethod != null) {
                method = new Method(recordedMethod);
            }
        }
    }

    /**
     * 栈帧所在方法
     */
    @Data
    @NoArgsConstructor
    public static class Method implements PersistentHelper {
        private static final long serialVersionUID = -3389412795216839506L;

        private Type type;

        private String name;

        private String descriptor;

        public Method(RecordedMethod method) {
            RecordedClass recordedClass = method.getType();
            // A Type is always created, and its name is null when the method has no recorded
            // class.
            type = new Type(recordedClass == null ? null : recordedClass.getName());
            name = method.getName();
            descriptor = method.getDescriptor();
        }
    }

    /**
     * 方法所属的类
     */
    @Data
    @NoArgsConstructor
    public static class Type implements PersistentHelper {
        private static final long serialVersionUID = 6539164011376214538L;

        private String name;

        public Type(String name) {
            this.name = name;
        }
    }
}
