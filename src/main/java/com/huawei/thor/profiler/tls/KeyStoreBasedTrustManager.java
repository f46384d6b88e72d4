/*
 * Trust manager that reads its trust store from a key store file through the shared
 * SslEngineFactory. The two-argument constructor loads the store at once; the no-argument one
 * leaves it unloaded until reload is called.
 */
package com.huawei.thor.profiler.tls;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class KeyStoreBasedTrustManager extends ReloadableTrustManager {
    KeyStoreBasedTrustManager(String keyStorePath, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException {
        super();
        reload(keyStorePath, password);
    }

    @Override
    Optional<KeyStore> reloadTrustStore(String storePath, char[] password) {
        // An unreadable file or a wrong password gives an empty result, which makes the base
        // reload throw.
        return SslEngineFactory.getInstance().loadKeyStore(password, storePath);
    }
}
