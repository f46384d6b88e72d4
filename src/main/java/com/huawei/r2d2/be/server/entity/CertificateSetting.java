package com.huawei.r2d2.be.server.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mutable holder of a certificate's name, type, verify text, validity dates and warning-day
 * settings, with empty and all-field constructors.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CertificateSetting {
    // 预警天数
    private int earlyWarningDays;
    // 默认预警天数
    private int defaultEarlyWarningDays;
    private String certificateName;
    private Date notBefore;
    private Date notAfter;
    private String certificateType;
    private String verify;

}
