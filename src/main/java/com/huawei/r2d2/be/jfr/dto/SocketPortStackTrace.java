/*
 * Builds stack trees of socket IO events for one port, both across all threads and per thread
 * name. Each event updates the port tree and its thread's tree, and createStackTree and
 * persistentIOStackTrace then act on the port tree and every thread tree alike.
 */
package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;

import java.util.HashMap;
import java.util.Map;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 *     每个端口对应的堆栈DTO（含线程维度）
 * </p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SocketPortStackTrace extends StackTraceHandler {
    private String port;

    /**
     * 端口的堆栈树
     */
    private BasicStackTrace basicStackTrace;

    /**
     * IO套接字端口使用的线程信息
     */
    private Map<String, BasicStackTrace> threadStackTraceMap = new HashMap<>();

    public SocketPortStackTrace(RecordedEvent event) {
        // The event's int port becomes its decimal text, for example 8080 becomes "8080".
        this.port = String.valueOf(event.getInt("port"));
        this.basicStackTrace = new BasicStackTrace();
    }

    /**
     * 更新端口和线程的堆栈信息
     * @param event 事件
     * @param frameWithMark 堆栈
     */
    @Override
    public void updateStackTrace(RecordedEvent event, FrameWithMark frameWithMark) {
        basicStackTrace.updateStackTrace(event, frameWithMark);
        // The Java thread name is the map key, so threads sharing a name share one tree.
        String thread = event.getThread().getJavaName();
        threadStackTraceMap.putIfAbsent(thread, new BasicStackTrace());
        threadStackTraceMap.get(thread).updateStackTrace(event, frameWithMark);
    }

    @Override
    public void createStackTree() {
        basicStackTrace.createStackTree();
        // The lambda parameter basicStackTrace shadows the field and names each thread's tree, not
        // the port tree.
        threadStackTraceMap.forEach((thread, basicStackTrace) -> basicStackTrace.createStackTree());
    }

    @Override
    public void persistentIOStackTrace(String key, ObjectPersistentUtil objectPersistentUtil) {
        basicStackTrace.persistentIOStackTrace(key, objectPersistentUtil);
        // Thread trees go under the port key plus "#" and the thread name, so key "p" and thread
        // "main" give "p#main".
        threadStackTraceMap.forEach((thread, basicStackTrace) ->
                basicStackTrace.persistentIOStackTrace(key + "#" + thread, objectPersistentUtil));
    }
}
