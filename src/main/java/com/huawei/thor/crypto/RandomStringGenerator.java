package com.huawei.thor.crypto;

import java.security.SecureRandom;

import lombok.extern.slf4j.Slf4j;

/**
 * Random string generation tool
 *
 */
@Slf4j
public class RandomStringGenerator {
    private static final String ALLOWED_NUMBERS = "0123456789";
    private static final String ALLOWED_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * String length allocated by stringBuilder
     */
    private static final int EXPECTED_BUFFER_DATA = 1024;

    /**
     * Generate random strings; every third character is a digit
     * @param keyLength String length
     * @return string
     */
    public static String generate(int keyLength){
        // The capacity is only a hint, so lengths above 1024 still work.
        StringBuilder build = new StringBuilder(EXPECTED_BUFFER_DATA);
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < keyLength; i++) {
            // Positions 0, 3, 6, ... are digits and the rest are letters. For example, length 5
            // gives digit, letter, letter, digit, letter.
            if(i % 3 == 0){
                build.append(ALLOWED_NUMBERS.charAt(secureRandom.nextInt(ALLOWED_NUMBERS.length())));
            }else {
                build.append(
                        ALLOWED_LETTERS.charAt(secureRandom.nextInt(ALLOWED_LETTERS.length())));
            }
        }
        return build.toString();
    }
}
