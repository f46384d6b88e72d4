package com.huawei.r2d2.be.gc.entity.zgc;

import com.huawei.r2d2.be.gc.entity.base.GcLogEvent;

/**
 * 并发重定位阶段事件
 */
public class ConcurrentRelocateEvent extends GcLogEvent {

}
