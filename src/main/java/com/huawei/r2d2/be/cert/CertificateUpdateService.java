package com.huawei.r2d2.be.cert;

import com.huawei.r2d2.be.server.dto.Result;

/**
 * 证书更新服务接口
 */
public interface CertificateUpdateService {

    /**
     * 证书更新
     *
     * @return 更新结果
     */
    Result<?> update();
}
