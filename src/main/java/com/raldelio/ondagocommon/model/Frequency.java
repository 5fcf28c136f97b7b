/*
 * Lists the allowed frequency values, each tied to its string form. The enum converts both ways
 * through value, toString and fromString.
 */
package com.raldelio.ondagocommon.model;

public enum Frequency {
    ALWAYS("always"), ONCE("once"), ONCE_A_MINUTE("onceAMinute"), ONCE_AN_HOUR("onceAnHour"), ONCE_A_DAY("onceADay"), ONCE_A_MONTH("onceAMonth"), ONCE_A_WEEK("onceAWeek");

    private final String value;

    private Frequency(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Returns false for null, because String.equals does.
     */
    public boolean equalsValue(String valueToCheck) {
        return this.value.equals(valueToCheck);
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Scans all constants and returns null, not an exception, for null or unmatched input;
     * matching is case-sensitive.
     */
    public static Frequency fromString(String v) {
        for (Frequency c : Frequency.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }
}
