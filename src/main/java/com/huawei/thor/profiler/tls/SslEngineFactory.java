/*
 * Lazily created singleton that builds TLS contexts from files. A key store path gives a server
 * context whose key and trust managers read that store; these contexts are cached by path and
 * their managers are registered. A root certificate path gives a client context that trusts only
 * that certificate and is not cached. reload passes a new store path and password to every
 * registered manager and logs failures instead of propagating them. The class also provides the
 * key store and certificate loading used by KeyStoreBasedTrustManager.
 */
package com.huawei.thor.profiler.tls;

import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslEngineFactory implements ReloadableSelfSignedTlsManager {
    public static final String[] ENABLED_PROTOCOLS = new String[] {"TLSv1.2"};
    public static final String[] ENABLED_CIPHER_SUITES = new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"};

    /**
     * File name of the root certificate, which locateRootCertificate looks up in the pki
     * directory.
     */
    public static final String ROOT_CA = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

    private static final Logger log = Logger.getLogger(SslEngineFactory.class.getName());
    /**
     * Format used for key store files read by loadKeyStore and for the in-memory store that holds
     * a single root certificate.
     */
    private static final String KEY_STORE_TYPE = "jks";
    private static final String ROOT_CERT_ALIAS = "Profiler Root Cert";

    /**
     * Used both as the CertificateFactory type and as the TrustManagerFactory algorithm name.
     */
    private static final String ROOT_CERT_TYPE = "X509";
    private static final String TLS_PROTOCOL = "TLSv1.2";

    /**
     * Assigned only inside the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static SslEngineFactory instance;

    static {
        LogUtil.resetLogger(log, SslEngineFactory.class);
    }

    /**
     * Entries are never removed, so each later call with the same key store path gets the context
     * that was built first.
     */
    private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();
    /**
     * Key store paths map to the managers built for them, so that reload can reach them later.
     */
    private final Map<String, ReloadableSelfSignedTlsManager> trustManagers = new ConcurrentHashMap<>();
    private final Map<String, ReloadableSelfSignedTlsManager> keyManagers = new ConcurrentHashMap<>();

    private SslEngineFactory() {
        // hide constructor
    }

    public static synchronized SslEngineFactory getInstance() {
        if (instance == null) {
            instance = new SslEngineFactory();
        }
        return instance;
    }

    /**
     * Resolves the jar directory, then ../pki/ROOT_CA, to a canonical path; for example, a jar in
     * /opt/app/lib gives /opt/app/pki/ROOT_CA. Returns null when the jar directory is unknown or
     * resolution throws.
     */
    public static String locateRootCertificate() {
        String result = null;

        var jarDir = FileUtils.findJarDir(SslEngineFactory.class).orElse(null);

        if (jarDir != null) {
            try {
                var path = Paths.get(jarDir.getPath(), File.separator, "..", File.separator, "pki",
                    File.separator, ROOT_CA);
                var file = path.toFile();
                result = file.getCanonicalPath();
                // A missing file is only logged; its path is still returned.
                if (!file.exists()) {
                    log.warning("client ca certificate is gone. path : " + path.toString());
                }
            } catch (InvalidPathException | UnsupportedOperationException | IOException e) {
                log.severe("failed to locate client ca certificate. e.getMessage() : " + e.getMessage());
                log.fine("failed to locate client ca certificate. stack trace : " + e);
            }
        }
        return result;
    }

    /**
     * Reads the file as a JKS store using the password. Any I/O, format or password error is
     * logged and becomes an empty result, so callers see only presence or absence.
     */
    public Optional<KeyStore> loadKeyStore(char[] password, String keyStorePath) {
        KeyStore keystore = null;
        try (FileInputStream fis = new FileInputStream(keyStorePath)) {
            keystore = KeyStore.getInstance(KEY_STORE_TYPE);
            keystore.load(fis, password);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            log.severe("failed to load key store from the store path " + keyStorePath
                + ". e.getMassage() : " + e.getMessage());
            log.fine("failed to load key store from the store path. stack trace : " + e);
        }
        return Optional.ofNullable(keystore);
    }

    /**
     * Parses one X.509 certificate from the file; any read or parse failure is logged and gives an
     * empty result.
     */
    public Optional<Certificate> loadCertificate(String path) {
        try (InputStream input = new FileInputStream(path)) {
            var rootCert = CertificateFactory.getInstance(ROOT_CERT_TYPE).generateCertificate(input);
            return Optional.ofNullable(rootCert);
        } catch (CertificateException | IOException e) {
            log.severe("failed to load certificate." + " The certificate file does not exist.");
            log.fine("failed to load certificate. stack trace : " + e);
            return Optional.empty();
        }
    }

    /**
     * Builds a server context whose key and trust managers both use the same key store file, or
     * returns the context already cached for that path.
     */
    private Optional<SSLContext> loadSslContextFromKeyStore(char[] password, String keyStorePath) {
        Objects.requireNonNull(keyStorePath, "key store path must not be null.");
        SSLContext context = contexts.get(keyStorePath);
        if (context != null) {
            log.warning("loading tls context " + keyStorePath + " from cache.");
            return Optional.of(context);
        }

        try {
            // The trust manager loads the store in its constructor, so a bad path or password
            // surfaces here as a KeyStoreException and nothing is cached or registered.
            var trustManager = new KeyStoreBasedTrustManager(keyStorePath, password);
            var keyManager = new ReloadableKeyManager(keyStorePath, password);
            TrustManager[] tms = new TrustManager[] {trustManager};
            KeyManager[] kms = new KeyManager[] {keyManager};

            context = SSLContext.getInstance(TLS_PROTOCOL);
            // A null SecureRandom lets the platform choose its default randomness source.
            context.init(kms, tms, null);
            // putIfAbsent keeps whichever context was cached first when two calls race on the same
            // path.
            contexts.putIfAbsent(keyStorePath, context);

            keyManagers.put(keyStorePath, keyManager);
            trustManagers.put(keyStorePath, trustManager);

            return Optional.of(context);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            log.severe("failed to load the TLS context from the key store path : "
                + keyStorePath + ". e.getMessage() : {}" + e.getMessage());
            log.fine("failed to load the TLS context from the key store path. stack trace : " + e);

            return Optional.empty();
        }
    }

    /**
     * Builds a client context that trusts only the certificate at the path and offers no client
     * key. Unlike the key store route, the result is never put into the cache.
     */
    private Optional<SSLContext> loadSslContextFromCertificate(String rootCertificatePath) {
        Objects.requireNonNull(rootCertificatePath, "root certificate path must not be null.");
        SSLContext context = contexts.get(rootCertificatePath);
        if (context != null) {
            log.warning("loading tls context " + rootCertificatePath + " from cache.");
            return Optional.of(context);
        }
        try {
            // Using PKIX TrustManager
            var tmf = loadCertificate(rootCertificatePath)
                .flatMap(this::loadTrustManagerFromCertificateOnly);
            if (tmf.isPresent()) {
                TrustManager[] managers = tmf.get().getTrustManagers();
                context = SSLContext.getInstance(TLS_PROTOCOL);
                context.init(null, managers, new SecureRandom());
                return Optional.of(context);
            }

        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            log.severe("failed to load context from certificate." + " e.getMessage() : " + e.getMessage());
            log.fine("failed to load context from certificate. stack trace : " + e);
        }

        return Optional.empty();
    }

    /**
     * Puts the certificate into a fresh in-memory JKS store under a fixed alias and initializes an
     * X509 trust manager factory from it. If any step throws, the lambda returns null, which map
     * turns into an empty Optional.
     */
    private Optional<TrustManagerFactory> loadTrustManagerFromCertificateOnly(Certificate certificate) {
        // set empty password since this is not necessary
        return Optional.ofNullable(certificate)
            .map(cert -> {
                TrustManagerFactory tmf = null;
                try {
                    KeyStore trustStore = KeyStore.getInstance(KEY_STORE_TYPE);
                    // A null stream initializes an empty store; without this step
                    // setCertificateEntry would fail on an uninitialized store.
                    trustStore.load(null, null);
                    trustStore.setCertificateEntry(ROOT_CERT_ALIAS, cert);
                    tmf = TrustManagerFactory.getInstance(ROOT_CERT_TYPE);
                    tmf.init(trustStore);
                } catch (IOException | CertificateException
                         | NoSuchAlgorithmException
                         | KeyStoreException e) {
                    log.severe("failed to create trust store from single certificate."
                        + " e.getMessage() : " + e.getMessage());
                    log.fine("failed to create trust store from single certificate."
                        + " stack trace : " + e);
                }
                return tmf;
            });
    }

    /**
     * Returns a client socket factory that trusts only the certificate at rootCertificate, or
     * empty when the context cannot be built.
     */
    public Optional<SSLSocketFactory> getSslSocketFactory(String rootCertificate) {
        return loadSslContextFromCertificate(rootCertificate)
            .map(sslContext -> {
                SSLSocketFactory factory = sslContext.getSocketFactory();
                log.fine("supported suites : " + Arrays.toString(factory.getSupportedCipherSuites()));
                return factory;
            });
    }

    /**
     * Returns a server socket factory backed by the key store, or empty when loading fails. A
     * later call with a cached path reuses that context and ignores the password it is given.
     */
    public Optional<ServerSocketFactory> getSslServerSocketFactory(String keystore, char[] password) {
        return loadSslContextFromKeyStore(password, keystore)
            .map(SSLContext::getServerSocketFactory);
    }

    /**
     * Reloads each registered key manager, then each trust manager, all from the single storePath
     * and password given, whatever path each was registered under.
     */
    @Override
    public void reload(String storePath, char[] password) {
        this.keyManagers.forEach((unusedKey, manager) -> reload(manager, "key", storePath, password));
        this.trustManagers.forEach((unusedKey, manager) -> reload(manager, "trust", storePath, password));
    }

    /**
     * One manager's KeyStoreException is logged and swallowed, so the remaining managers are still
     * reloaded.
     */
    private void reload(ReloadableSelfSignedTlsManager manager, String tag, String storePath, char[] password) {
        try {
            manager.reload(storePath, password);
        } catch (KeyStoreException e) {
            log.warning("failed to reload " + tag + " manager."
                + " e.getMessage() : " + e.getMessage());
            log.fine("failed to reload manager." + " stack trace : " + e);
        }
    }
}
