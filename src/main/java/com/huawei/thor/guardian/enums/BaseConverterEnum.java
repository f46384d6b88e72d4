/*
 * Each constant carries the radix passed to BigInteger when BaseConverter parses or prints a
 * number.
 */
package com.huawei.thor.guardian.enums;

/**
 * Number bases that BaseConverter converts between.
 */
public enum BaseConverterEnum {
    DECIMAL(10),
    HEX(16);

    private final int radix;

    BaseConverterEnum(int radix) {
        this.radix = radix;
    }

    public int getRadix() {
        return radix;
    }
}
