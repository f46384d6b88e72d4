/*
 * Wraps a swappable X509 trust manager. reload asks the subclass for a key store, builds the
 * platform's default trust manager factory from it and keeps the first X509 trust manager that
 * factory produces. The check methods reject every chain while nothing is loaded, and
 * getAcceptedIssuers returns an empty array then. A failed reload rethrows as KeyStoreException
 * and keeps the previous delegate.
 */
package com.huawei.thor.profiler.tls;

import com.huawei.thor.profiler.util.LogUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class ReloadableTrustManager implements X509TrustManager, ReloadableSelfSignedTlsManager {
    private static final Logger log = Logger.getLogger(ReloadableTrustManager.class.getName());

    static {
        LogUtil.resetLogger(log, ReloadableTrustManager.class);
    }

    /**
     * Replaced as a whole by reload; null until the first successful reload.
     */
    private X509TrustManager trustManager;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Reading the field once means the null check and the call use the same delegate, even if
        // reload assigns a new one in between.
        X509TrustManager delegate = trustManager;
        if (delegate == null) {
            throw new CertificateException("trust manager is not loaded");
        }
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        X509TrustManager delegate = trustManager;
        if (delegate == null) {
            throw new CertificateException("trust manager is not loaded");
        }
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (trustManager != null) {
            return trustManager.getAcceptedIssuers();
        }
        return new X509Certificate[0];
    }

    /**
     * Loads/ reloads the key store file from the local file system.
     */
    @Override
    public void reload(String storePath, char[] password) throws KeyStoreException {
        log.info("reloading trust manager");
        try {
            var trustStore = reloadTrustStore(storePath, password);

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // An empty store from the subclass becomes a KeyStoreException here, which is caught
            // below, logged and rethrown.
            factory.init(trustStore.orElseThrow(() -> new KeyStoreException("trust store is not available")));

            TrustManager[] tms = factory.getTrustManagers();
            // Only the first X509TrustManager is kept; if the factory yields none, the method
            // returns normally and the delegate is unchanged.
            for (TrustManager tm : tms) {
                if (tm instanceof X509TrustManager) {
                    log.info("trust manager is reloaded.");
                    this.trustManager = (X509TrustManager) tm;
                    return;
                }
            }
        } catch (KeyStoreException e) {
            log.severe("failed to load/reload trust manager." + " e.getMessage() : " + e.getMessage());
            throw e;
        } catch (NoSuchAlgorithmException e) {
            log.severe("failed to load/reload trust manager." + " e.getMessage() : " + e.getMessage());
            // Wrapping keeps KeyStoreException as the only checked exception that reload declares.
            throw new KeyStoreException(e);
        }
    }

    /**
     * Subclasses turn the path and password into a key store; an empty result makes reload fail.
     */
    abstract Optional<KeyStore> reloadTrustStore(String resourcePath, char[] password);
}
