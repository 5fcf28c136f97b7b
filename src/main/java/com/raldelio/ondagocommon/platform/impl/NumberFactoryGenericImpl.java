/*
 * Converts strings to float and double with the boxed valueOf parsers, through one lazily created
 * shared instance. Malformed text throws NumberFormatException.
 */
package com.raldelio.ondagocommon.platform.impl;

import com.raldelio.ondagocommon.platform.NumberFactory;

public class NumberFactoryGenericImpl implements NumberFactory {

    private static NumberFactory INSTANCE;

    private NumberFactoryGenericImpl() {

    }

    @Override
    public float floatFromString(String string) {
        return Float.valueOf(string);
    }

    @Override
    public double doubleFromString(String string) {
        return Double.valueOf(string);
    }

    /**
     * The first call creates the instance, and later calls return the same object.
     */
    public static NumberFactory instance() {
        if (INSTANCE == null) {
            INSTANCE = new NumberFactoryGenericImpl();
        }
        return INSTANCE;
    }
}
