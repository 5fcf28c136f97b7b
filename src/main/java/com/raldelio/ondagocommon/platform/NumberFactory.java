/*
 * Declares conversion of a string into a float or a double.
 */
package com.raldelio.ondagocommon.platform;

public interface NumberFactory {
    public float floatFromString(String string);
    public double doubleFromString(String string);
}
