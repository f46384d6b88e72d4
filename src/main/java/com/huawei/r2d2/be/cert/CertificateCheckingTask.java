/*
 * Finds out whether the profiler's X509 certificate is valid, about to expire, expired or missing,
 * and asks CertificateUpdateService to replace it in every case but valid. checkCertificate runs
 * on a cron schedule, and also once from the constructor when the on-start flag is set. It calls
 * check, which calls loadCertificate, which reads the certificate file once and caches the result
 * in a field. After each update attempt the cache is cleared, so the next check reads the file
 * again.
 */
package com.huawei.r2d2.be.cert;

import com.huawei.r2d2.be.server.config.ThorServerProperties;
import com.huawei.thor.profiler.tls.SslEngineFactory;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 证书检查任务
 */
@Slf4j
@Component
@Data
public class CertificateCheckingTask {

    private ThorServerProperties properties;

    private CertificateUpdateService service;

    private X509Certificate certificate;

    /**
     * 预警天数
     */
    private int earlyWarningDays;

    private boolean isCheckOnStartEnabled;

    /**
     * 构造器
     *
     * @param properties            配置
     * @param service               证书更新服务
     * @param earlyWarningDays      预警天数
     * @param isCheckOnStartEnabled 是否启动时检查
     */
    @Autowired
    public CertificateCheckingTask(ThorServerProperties properties, CertificateUpdateService service,
                                   @Value("${thor.cert.checking.earlyWarningDays}") int earlyWarningDays,
                                   @Value("${thor.cert.checking.onStart}") boolean isCheckOnStartEnabled) {
        this.properties = properties;
        this.service = service;
        this.earlyWarningDays = earlyWarningDays;
        this.isCheckOnStartEnabled = isCheckOnStartEnabled;

        // Runs last, after every field is assigned, because the check reads earlyWarningDays and
        // may call service.update while the bean is still being built.
        checkOnStart();
    }

    private void checkOnStart() {
        if (isCheckOnStartEnabled) {
            checkCertificate();
        }
    }

    /**
     * 检查证书状态，需要时更新证书
     */
    @Scheduled(cron = "${thor.cert.checking.cron}")
    public void checkCertificate() {
        CertificateStatus status = check();
        log.info("current profiler certificate status is {}", status);

        // VALID is the only status that skips the update; a missing certificate is treated like an
        // expired one.
        switch (status) {
            case EXPIRING:
            case NONE:
            case EXPIRED:
                try {
                    service.update();
                } finally {
                    // Clears the cache even when update throws, so the next check reads the
                    // regenerated file instead of the old certificate. The exception still reaches
                    // the caller.
                    certificate = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查证书状态
     *
     * @return 证书状态
     */
    public CertificateStatus check() {
        return loadCertificate().map(cert -> {
            Instant now = Instant.now();
            Date today = Date.from(now);
            Date expired = cert.getNotAfter();
            // With a non-positive earlyWarningDays the window collapses to now, so the result can
            // only be VALID or EXPIRED, never EXPIRING.
            Date warningDaysLater = today;

            if (earlyWarningDays > 0) {
                warningDaysLater = Date.from(now.plus(Duration.ofDays(earlyWarningDays)));
            } else {
                log.warn("non-positive earlyWarningDays {} is set.", earlyWarningDays);
            }

            if (expired != null) {
                // Example: with earlyWarningDays 30 and expiry in 10 days, now plus 30 days is not
                // before the expiry, but now is, so the result is EXPIRING.
                if (warningDaysLater.before(expired)) {
                    return CertificateStatus.VALID;
                } else if (today.before(expired)) {
                    return CertificateStatus.EXPIRING;
                } else {
                    return CertificateStatus.EXPIRED;
                }
            }

            // A certificate with no notAfter date, or no certificate at all (orElse), counts as
            // NONE, which triggers an update.
            return CertificateStatus.NONE;
        }).orElse(CertificateStatus.NONE);
    }

    /**
     * 加载证书，已缓存时直接返回缓存的证书
     *
     * @return X509 证书
     */
    public Optional<X509Certificate> loadCertificate() {
        if (certificate != null) {
            return Optional.of(certificate);
        }

        // The fixed file name is appended directly to the pki directory setting; no separator is
        // added between them.
        String certificatePath = properties.getProfiler().getPki() + "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

        return SslEngineFactory.getInstance().loadCertificate(certificatePath).flatMap(cert -> {
            if (cert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) cert;

                // Only X509 certificates are cached; any other type yields empty and so leads to
                // the NONE status.
                certificate = x509Cert;

                return Optional.of(x509Cert);
            }

            log.warn("not X509Certificate. cert type : {}", cert.getType());

            return Optional.empty();
        });
    }
}
