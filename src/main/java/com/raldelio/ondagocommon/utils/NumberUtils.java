package com.raldelio.ondagocommon.utils;

import java.math.BigDecimal;

/**
 * Number formatting for JSON values.
 */
public class NumberUtils {

    /**
     * Formats a number without exponent, and without decimals when it has none: 2.0 gives "2", 1.5
     * gives "1.5", 1.0E7 gives "10000000". NaN and infinities give Double.toString's text.
     *
     * @return null if the number is null
     */
    public static String toString(Number number) {
        if (number == null) {
            return null;
        }
        if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte) {
            return number.toString();
        }
        double value = number.doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        BigDecimal decimal = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        decimal = decimal.stripTrailingZeros();
        if (decimal.scale() < 0) {
            decimal = decimal.setScale(0);
        }
        return decimal.toPlainString();
    }
}
