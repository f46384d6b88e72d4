package com.huawei.r2d2.be.hprof.listener;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.hprof.entity.HeapState;

/**
 * 监听分析状态(进度).
 *
 */
public interface HeapDumpSessionListener {
    /**
     * 解析过程中.
     *
     * @param state 解析进行到哪一步
     * @param message 具体描述信息
     */
    void onStateChanged(HeapState state, JsonObject message);
}
