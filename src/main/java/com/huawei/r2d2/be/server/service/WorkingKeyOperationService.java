package com.huawei.r2d2.be.server.service;

/**
 * 工作密钥操作服务
 */
public interface WorkingKeyOperationService {
    /**
     * 刷新工作密钥，即重加密
     *
     * @return string
     */
    String updateWorkingKey();
}
