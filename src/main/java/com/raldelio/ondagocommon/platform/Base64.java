/*
 * Declares decoding Base64 text to bytes and encoding bytes back to text.
 */
package com.raldelio.ondagocommon.platform;

public interface Base64 {

    public byte[] decode(String str);
    public String encode(byte[] buffer);
    
}
