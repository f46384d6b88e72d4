package com.huawei.r2d2.be.server.service;

/**
 * 嵌入式target VM的监听器.
 */
public interface TargetVmListener {
    /**
     * 嵌入式jvm是否已经断开连接
     *
     * @param jcmdInvoker jcmdInvoker
     */
    void disconnected(String jcmdInvoker);
}
