/*
 * Holds the data of one old-object sample event. The constructor copies allocation time, sampled
 * object, thread, heap usage, array element count, stack trace and referrer from the event.
 * objectName, referList, group and commonReferList start unset and are filled through the Lombok
 * setters.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.List;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedObject;
import jdk.jfr.consumer.RecordedStackTrace;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 老年代对象信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OldObjectInfo extends BasicDto {
    /**
     * Allocation instant as epoch milliseconds.
     */
    private long allocationTime;

    /**
     * 对象
     */
    private RecordedObject object;

    /**
     * 线程信息
     */
    private String thread;

    private long lastKnownHeapUsage;

    /**
     * 数组元素个数
     */
    private long size;

    /**
     * 代码栈
     */
    private RecordedStackTrace stackTrace;

    /**
     * 引用者：对象被什么对象引用
     */
    private RecordedObject referrer;

    /**
     * 对象名
     */
    private String objectName;

    /**
     * 对象的引用链
     */
    private List<List<Object>> referList;

    /**
     * 分组
     */
    private int group;

    /**
     * 公共引用链
     */
    private List<List<Object>> commonReferList;
    
    public OldObjectInfo(RecordedEvent event) {
        this.allocationTime = event.getInstant("allocationTime").toEpochMilli();
        this.object = event.getValue("object");
        // Thread is stored as name and id, e.g. "main(1)".
        this.thread = event.getThread().getJavaName() + "(" + event.getThread().getId() + ")";
        this.lastKnownHeapUsage = event.getLong("lastKnownHeapUsage");
        this.size = event.getLong("arrayElements");
        this.stackTrace = event.getStackTrace();
        // Reads referrer from the sampled object itself, so an event whose object value is null
        // throws NullPointerException here.
        this.referrer = this.object.getValue("referrer");
    }
}
