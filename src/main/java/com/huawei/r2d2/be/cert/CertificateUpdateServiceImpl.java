/*
 * Regenerates the profiler's self-signed server certificate, reloads the shared SslEngineFactory
 * with the new key store, then has GuardianService push the PKI data to the guardians. All of this
 * runs under the RefreshKeyLockHelper lock. Any failure, including lock timeout or interruption,
 * is returned as a failure Result and not thrown. The key store password is kept only as a char
 * array, which is zeroed once it is used.
 */
package com.huawei.r2d2.be.cert;

import com.huawei.r2d2.be.guardian.GuardianService;
import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.util.RefreshKeyLockHelper;
import com.huawei.thor.crypto.LayeredEncryptors;
import com.huawei.thor.pki.SelfSignedCertGenerator;
import com.huawei.thor.profiler.tls.SslEngineFactory;
import com.huawei.thor.profiler.util.SensitiveInfoUtil;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 证书更新服务
 */
@Service
@Slf4j
public class CertificateUpdateServiceImpl implements CertificateUpdateService {

    @Autowired
    private ThorServerProperties properties;

    @Autowired
    private GuardianService service;

    /**
     * Passed with unit to SelfSignedCertGenerator.generate, for example value 365 with unit DAYS.
     */
    @Value("${thor.cert.period.value}")
    private int period;

    @Value("${thor.cert.period.unit}")
    private ChronoUnit unit;

    @Override
    public Result<?> update() {
        try {
            Lock lock = RefreshKeyLockHelper.getInstance().getLock();
            // Waits at most 2 seconds for the shared lock; if it can't get the lock, it returns a
            // failure without touching the certificate.
            if (lock.tryLock(2L, TimeUnit.SECONDS)) {
                try {
                    log.info("start updating the certificate with a new one...");
                    refreshSelfSignedCert();
                    // Guardians are updated only after the local certificate and SSL engine have
                    // been refreshed. An exception from either step becomes a failure Result.
                    return deployNewCertificateOnOnlineGuardians();
                } catch (Exception ex) {
                    log.warn("failed to refresh self signed cert. ex.getMessage() : {}", ex.getMessage());
                    log.debug("failed to refresh self signed cert. stack trace : ", ex);
                    return Result.failure("failed to refresh self signed cert.");
                } finally {
                    // Unlocks only in the branch that acquired the lock.
                    lock.unlock();
                }
            } else {
                log.warn("failed to refresh self signed cert. updating working key.");
                return Result.failure("failed to refresh self signed cert.");
            }
        } catch (InterruptedException e) {
            log.warn("failed to refresh self signed cert because the lock is abnormal.");
            return Result.failure("failed to refresh self signed cert.");
        }
    }

    private void refreshSelfSignedCert() {
        String pki = properties.getProfiler().getPki();
        String host = properties.getProfiler().getHost();

        Objects.requireNonNull(pki, "not found pki data dir.");

        // Gets the stored key store password for the server key id in the pki directory, or
        // generates one if none exists.
        final String password = LayeredEncryptors.getOrGenerateKey(SelfSignedCertGenerator.SERVER_KEY_ID, pki);
        Objects.requireNonNull(password, "failed of generating key store password.");
        // Copies the password into a char array, so the array is the only copy used from here on.
        final char[] passwordArr = password.toCharArray();
        SensitiveInfoUtil.cleanSensitiveInfo(password);

        try {
            SelfSignedCertGenerator.generate(pki, passwordArr, host, period, unit);
        } catch (SecurityException e) {
            // Zeroes the password before rethrowing, since the normal zeroing below is skipped on
            // this path.
            Arrays.fill(passwordArr, '\0');
            throw new SecurityException("update certificate failed.", e);
        }

        log.info("cert for profiler server  is refreshed.");

        // Reloads the SSL engine from the key store just written under pki, using the same
        // password.
        SslEngineFactory.getInstance().reload(properties.getProfiler().getPki()
                + SelfSignedCertGenerator.KEY_STORE_FILE_NAME, passwordArr);
        Arrays.fill(passwordArr, '\0');
    }

    private Result<?> deployNewCertificateOnOnlineGuardians() {
        return service.updatePki();
    }

}
