/*
 * Declares a single string-to-string conversion, toBase64NoWrap, for implementations to supply.
 */
package com.raldelio.ondagocommon.platform;

public interface StringFactory {
    public String toBase64NoWrap(String string);
}
