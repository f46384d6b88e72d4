package com.huawei.r2d2.be.cert;

/**
 * 证书状态
 */
public enum CertificateStatus {
    /**
     * 无证书
     */
    NONE,
    /**
     * 有效
     */
    VALID,
    /**
     * 即将过期
     */
    EXPIRING,
    /**
     * 过期
     */
    EXPIRED
}
