/*
 * Stateless utility built on BigInteger, so values of any length convert without overflow.
 */
package com.huawei.thor.guardian.util;

import com.huawei.thor.guardian.enums.BaseConverterEnum;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Converts the text of an integer from one number base to another, without a prefix such as "0x".
 */
public class BaseConverter {
    private BaseConverter() {
    }

    /**
     * For example convert("255", DECIMAL, HEX) gives "FF". Letters come out upper case.
     *
     * @param value number text in the source base
     * @param from  source base
     * @param to    target base
     * @return number text in the target base
     * @throws NumberFormatException if value is not a number in the source base
     */
    public static String convert(String value, BaseConverterEnum from, BaseConverterEnum to) {
        // A leading minus sign is kept, so -255 from DECIMAL to HEX gives -FF; a 0x prefix in
        // value makes BigInteger throw NumberFormatException.
        return new BigInteger(value, from.getRadix()).toString(to.getRadix()).toUpperCase(Locale.ENGLISH);
    }
}
