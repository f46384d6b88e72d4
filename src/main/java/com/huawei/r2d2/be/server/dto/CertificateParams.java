/*
 * Holds the certificate expiry warning threshold sent by an administrator.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.Data;

/**
 * Certificate settings sent by an administrator: days before expiry at which to warn.
 */
@Data
public class CertificateParams {
    private int earlyWarningDays;
}
