/*
 * Adds decryption with an outer key to AsymmetricCrypto, plus a one-argument form that passes an
 * empty key.
 */
package com.huawei.thor.crypto;

public interface Crypto extends AsymmetricCrypto {

    String decrypt(final String cipherText, final String outerKey);

    default String decrypt(final String cipherText) {
        return decrypt(cipherText, "");
    }
}
