package com.huawei.thor.profiler.tls;

import java.security.KeyStoreException;

/**
 * A TLS manager whose key material is (re)loaded from a self-signed key store on the local file
 * system.
 */
public interface ReloadableSelfSignedTlsManager {
    /**
     * Loads/ reloads the key store file.
     *
     * @param storePath path of the key store
     * @param password  password of the key store and its keys
     * @throws KeyStoreException the key store cannot be loaded
     */
    void reload(String storePath, char[] password) throws KeyStoreException;
}
