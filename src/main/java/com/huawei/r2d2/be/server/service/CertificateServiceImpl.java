/*
 * Serves and updates the certificate early-warning setting, keeping three places in step: the
 * checking task, a single in-memory CertificateSetting, and the persistent Settings store. When
 * the bean is set up, init copies the stored day count (fallback 90) into the task and the cached
 * setting. getSetting refreshes the cached object from the loaded certificate and returns that
 * shared instance in a one-element list. updateEarlyWarningDays reconfigures the task first and
 * rechecks, then updates the cache and storage under a lock.
 */
package com.huawei.r2d2.be.server.service;

import com.google.gson.JsonObject;
import com.huawei.r2d2.be.cert.CertificateCheckingTask;
import com.huawei.r2d2.be.server.dto.SettingConfig;
import com.huawei.r2d2.be.server.entity.CertificateSetting;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.util.Translator;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * the certificate service implement
 *
 */
@Service
@Slf4j
public class CertificateServiceImpl implements CertificateService {
    @Autowired
    private CertificateCheckingTask checkingTask;

    /**
     * One instance is shared by every caller. getSetting mutates and returns this same object
     * rather than a new one.
     */
    private final CertificateSetting certificateSetting = new CertificateSetting();

    /**
     * Guards only the cache-and-store update in updateEarlyWarningDays.
     */
    private final ReentrantLock certificatesLock = new ReentrantLock();

    @Autowired
    private Settings settings;

    /**
     * init
     */
    @Autowired
    private void init() {
        // Runs as an @Autowired config method after injection, passing 90 as the fallback value
        // when reading the stored day count.
        int earlyWaringDays = settings.getInt(SettingConfig.THOR_CERTIFICATE_EARLY_WARNING_DAYS, 90);
        checkingTask.setEarlyWarningDays(earlyWaringDays);
        certificateSetting.setEarlyWarningDays(earlyWaringDays);
    }

    @Override
    public String updateEarlyWarningDays(int earlyWarningDays) {
        // The task is reconfigured and rechecked before the lock check, so it takes the new value
        // even when the request is then rejected.
        checkingTask.setEarlyWarningDays(earlyWarningDays);
        checkingTask.checkCertificate();
        // If another thread holds the lock, the request is rejected with BAD_REQUEST instead of
        // waiting.
        if (certificatesLock.isLocked()) {
            throw new ThorException(
                    ErrorCode.OBTAIN_LOCK_FAILED,
                    HttpStatus.BAD_REQUEST,
                    null,
                    Collections.singletonList(Translator.toLocale("update.setting.failed")));
        }
        certificatesLock.lock();
        try {
            certificateSetting.setEarlyWarningDays(earlyWarningDays);
            settings.setInt(SettingConfig.THOR_CERTIFICATE_EARLY_WARNING_DAYS, earlyWarningDays);
        } finally {
            certificatesLock.unlock();
        }
        log.info("certificate earlyWarningDays has been changed to {}", earlyWarningDays);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("result", "success");
        return jsonObject.toString();
    }

    @Override
    public List<CertificateSetting> getSetting() {
        // With no certificate loaded, the earlier name, dates, type and verify values remain on
        // the shared object.
        Optional<X509Certificate> certificate = checkingTask.loadCertificate();
        if (certificate.isPresent()) {
            certificateSetting.setCertificateName(
                    "7d9532e2-2201-40e3-b2a3-99ee820d81fc");
            certificateSetting.setNotBefore(certificate.get().getNotBefore());
            certificateSetting.setNotAfter(certificate.get().getNotAfter());
            certificateSetting.setCertificateType(certificate.get().getType());
            certificateSetting.setVerify(checkingTask.check().toString());
        }
        // Reports the configured default alongside the current value so clients can offer a reset.
        certificateSetting.setDefaultEarlyWarningDays(SettingConfig.THOR_CERTIFICATE_EARLY_WARNING_DAYS.getDefaultValInt());
        List<CertificateSetting> settingList = new ArrayList<>();
        settingList.add(certificateSetting);
        return settingList;
    }
}
