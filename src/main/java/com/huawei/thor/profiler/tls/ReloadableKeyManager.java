/*
 * Serves TLS key material through whichever X509ExtendedKeyManager the JDK's default
 * KeyManagerFactory builds for a key store, and swaps that delegate when reload is called again.
 * Every overridden method reads the volatile field once and forwards the call, so a single call
 * always sees one complete manager, old or new. The key store comes from
 * SslEngineFactory.loadKeyStore, and every failure leaves reload as a KeyStoreException.
 */
package com.huawei.thor.profiler.tls;

import com.huawei.thor.profiler.util.LogUtil;

import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that delegates to the key manager of a key store, and can reload that key store.
 */
public class ReloadableKeyManager extends X509ExtendedKeyManager implements ReloadableSelfSignedTlsManager {
    private static final Logger log = Logger.getLogger(ReloadableKeyManager.class.getName());

    static {
        LogUtil.resetLogger(log, ReloadableKeyManager.class);
    }

    /**
     * Written only by reload, and volatile so a swap made on the reloading thread is seen at once
     * by threads doing handshakes; it is null only until the first successful reload inside the
     * constructor.
     */
    private volatile X509ExtendedKeyManager keyManager;

    ReloadableKeyManager(String keyStorePath, char[] password) throws KeyStoreException {
        // Loads the store at construction, like the trust manager; an unreadable store fails
        // construction.
        reload(keyStorePath, password);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Reading the field into a local once makes the null check and the forwarded call use the
        // same delegate even if reload replaces it in between; every method below follows this
        // pattern.
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.getPrivateKey(alias);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        X509ExtendedKeyManager delegate = keyManager;
        return delegate == null ? null : delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }

    /**
     * Loads/ reloads the key store file; on failure the previous delegate stays in use.
     */
    @Override
    public void reload(String storePath, char[] password) throws KeyStoreException {
        log.info("reloading key manager");
        try {
            // An empty result from loadKeyStore becomes a KeyStoreException, which the first catch
            // clause logs and rethrows unchanged.
            var keyStore = SslEngineFactory.getInstance().loadKeyStore(password, storePath)
                .orElseThrow(() -> new KeyStoreException("key store is not available"));
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private keys, so every key in the store must
            // share it; a different key password gives UnrecoverableKeyException, which is wrapped
            // below.
            factory.init(keyStore, password);
            // The first X509ExtendedKeyManager the factory offers becomes the delegate and ends
            // the method; assigning it is the last step, so any failure before it keeps the
            // current delegate.
            for (KeyManager km : factory.getKeyManagers()) {
                if (km instanceof X509ExtendedKeyManager) {
                    log.info("key manager is reloaded.");
                    this.keyManager = (X509ExtendedKeyManager) km;
                    return;
                }
            }
            // Reached when the factory offers no extended X509 manager; the first catch clause
            // logs it like any other key store failure.
            throw new KeyStoreException("no X509 key manager is available");
        } catch (KeyStoreException e) {
            log.severe("failed to load/reload key manager. e.getMessage() : " + e.getMessage());
            throw e;
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
            log.severe("failed to load/reload key manager. e.getMessage() : " + e.getMessage());
            throw new KeyStoreException(e);
        }
    }
}
