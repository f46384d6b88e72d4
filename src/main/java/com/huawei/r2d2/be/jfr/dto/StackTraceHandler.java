package com.huawei.r2d2.be.jfr.dto;

import com.huawei.r2d2.be.jfr.util.ObjectPersistentUtil;

import jdk.jfr.consumer.RecordedEvent;

import lombok.Data;

/**
 * <p>
 *     堆栈处理器
 * </p>
 */
@Data
public abstract class StackTraceHandler {
    /**
     * 更新JFR堆栈
     * @param event 事件
     * @param frameWithMark 堆栈
     */
    public abstract void updateStackTrace(RecordedEvent event, FrameWithMark frameWithMark);

    /**
     * 创建堆栈树
     */
    public abstract void createStackTree();

    /**
     * 持久化JFR扫描的IO过程堆栈
     * @param key 堆栈key（值）
     * @param objectPersistentUtil 持久化工具类
     */
    public abstract void persistentIOStackTrace(String key, ObjectPersistentUtil objectPersistentUtil);

}
