/*
 * Trust manager whose reloadTrustStore always returns empty, so every reload through the base
 * class ends in a KeyStoreException.
 */
package com.huawei.thor.profiler.tls;

import java.security.KeyStore;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CertificateBasedTrustManager extends ReloadableTrustManager {
    @Override
    Optional<KeyStore> reloadTrustStore(String certificatePath, char[] unused) {
        return Optional.empty();
    }
}
