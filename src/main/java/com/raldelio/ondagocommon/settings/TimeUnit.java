/*
 * Maps the 12-hour clock to 0 and the 24-hour clock to 1 in both directions; fromInt returns null
 * for any other integer.
 */
package com.raldelio.ondagocommon.settings;

@Deprecated
public enum TimeUnit {
    FORMAT_12_HOUR_CLOCK,
    FORMAT_24_HOUR_CLOCK;

    public static TimeUnit fromInt(int value) {
        if (value == 0) {
            return FORMAT_12_HOUR_CLOCK;
        } else if (value == 1) {
            return FORMAT_24_HOUR_CLOCK;
        }

        return null;
    }

    /**
     * Returns the boxed code for either constant, for example 1 for the 24-hour clock.
     */
    public static Integer toInt(TimeUnit value) {
        if (value.equals(FORMAT_12_HOUR_CLOCK)) {
            return 0;
        } else if (value.equals(FORMAT_24_HOUR_CLOCK)) {
            return 1;
        }

        return -1;
    }

    public int intValue() {
        return toInt(this);
    }
}
