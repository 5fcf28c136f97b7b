/*
 * Maps the shared Base64 interface onto Android's codec, using DEFAULT flags in both directions.
 */
package com.zaltavik.ondago.engine.platform;

import com.raldelio.ondagocommon.platform.Base64;

/**
 * Base64 implementation for Android. Uses android.util.Base64.
 */
public class Base64Impl implements Base64 {

    @Override
    public String encode(byte[] bytes) {
        // DEFAULT output breaks long results into lines, unlike the NO_WRAP encoding in
        // StringFactoryImpl.
        return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
    }

    @Override
    public byte[] decode(String stringBase64) {
        return android.util.Base64.decode(stringBase64, android.util.Base64.DEFAULT);
    }
}
