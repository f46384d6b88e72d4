/*
 * Declares string encryption with a public key, plus a one-argument form that passes an empty key.
 */
package com.huawei.thor.crypto;

public interface AsymmetricCrypto {

    String encrypt(final String clearText, final String publicKey);

    default String encrypt(final String clearText) {
        return encrypt(clearText, "");
    }
}
