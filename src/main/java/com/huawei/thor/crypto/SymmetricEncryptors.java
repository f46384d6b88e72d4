/*
 * Singleton cipher helper. encrypt draws a fresh salt and IV, derives an AES key from the key
 * string through deriveKey, seals the UTF-8 text and packs salt, IV and sealed bytes into one
 * Base64 string. decrypt splits that string at the same fixed offsets and reverses the steps.
 * Every call runs the full PBKDF2 derivation; the SecureRandom is the only shared state, and a
 * Cipher is made per call.
 */
package com.huawei.thor.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * AES-256-GCM encryption of text under a key string. The AES key is derived from the key string
 * with PBKDF2 and a random salt; the result is Base64 of salt, iv and ciphertext. Failures give null.
 */
@Slf4j
public final class SymmetricEncryptors implements Crypto {
    private static final SymmetricEncryptors INSTANCE = new SymmetricEncryptors();

    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final int SALT_LENGTH = 16;

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final int KEY_BITS = 256;

    private static final int ITERATIONS = 10000;

    private final SecureRandom random = new SecureRandom();

    private SymmetricEncryptors() {
    }

    public static SymmetricEncryptors getInstance() {
        return INSTANCE;
    }

    @Override
    public String encrypt(final String clearText, final String key) {
        // An empty clear text is accepted and yields 44 bytes before Base64: 16 salt, 12 IV and a
        // 16-byte tag.
        if (clearText == null || key == null || key.isEmpty()) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // Salt and IV are fresh on every call, so encrypting the same text twice gives
            // different output.
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            // GCM appends its 128-bit tag to the ciphertext; for example, 5 text bytes give 21
            // sealed bytes, 49 bytes in all and a 68-character Base64 string.
            ByteBuffer buffer = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
            buffer.put(salt).put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(buffer.array());
        } catch (GeneralSecurityException e) {
            log.error("failed to encrypt. e.getMessage() : {}", e.getMessage());
            return null;
        }
    }

    @Override
    public String decrypt(final String cipherText, final String key) {
        if (cipherText == null || cipherText.isEmpty() || key == null || key.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            // At most 28 bytes means salt and IV alone with nothing to decrypt; any output of
            // encrypt holds at least 44 bytes.
            if (data.length <= SALT_LENGTH + IV_LENGTH) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            byte[] encrypted = new byte[data.length - SALT_LENGTH - IV_LENGTH];
            buffer.get(salt).get(iv).get(encrypted);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(key, salt), new GCMParameterSpec(TAG_BITS, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("failed to decrypt. e.getMessage() : {}", e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec deriveKey(String key, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            byte[] encoded = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            return new SecretKeySpec(encoded, "AES");
        } finally {
            // Wipes the spec's copy of the key characters, even when derivation throws.
            spec.clearPassword();
        }
    }
}
