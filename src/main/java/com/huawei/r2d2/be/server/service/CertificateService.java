package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.entity.CertificateSetting;

import java.util.List;

/**
 * the certificate service
 *
 */
public interface CertificateService {
    /**
     * update earlyWarningDays
     *
     * @param earlyWarningDays value
     * @return updateSetting result
     */
    String updateEarlyWarningDays(int earlyWarningDays);

    /**
     * get certificateSetting
     *
     * @return certificateList
     */
    List<CertificateSetting> getSetting();
}
