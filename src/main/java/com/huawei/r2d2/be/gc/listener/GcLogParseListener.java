package com.huawei.r2d2.be.gc.listener;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.gc.code.GcLogParseState;

/**
 * 监听GC日志解析状态(进度).
 *
 */
public interface GcLogParseListener {
    /**
     * 解析状态变化.
     *
     * @param state 解析进行到哪一步
     * @param message 具体描述信息
     */
    void onStateChanged(GcLogParseState state, JsonObject message);
}
