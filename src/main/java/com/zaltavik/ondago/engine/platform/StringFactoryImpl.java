/*
 * Provides one lazily created StringFactory that Base64-encodes text as a single unbroken line.
 */
package com.zaltavik.ondago.engine.platform;

import android.util.Base64;

import com.raldelio.ondagocommon.platform.StringFactory;

public class StringFactoryImpl implements StringFactory {

    private static StringFactory instance;

    public static StringFactory getInstance() {
        if (instance == null) {
            instance = new StringFactoryImpl();
        }
        return instance;
    }

    private StringFactoryImpl() {

    }

    @Override
    public String toBase64NoWrap(String s) {
        // getBytes uses the platform default charset; "hi" encodes to "aGk=", and NO_WRAP adds no
        // trailing newline.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }
}
