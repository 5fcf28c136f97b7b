package com.raldelio.ondagocommon.network;

/**
 * A file sent with a multipart {@link NetworkRequest}: its name, its content and the type of its
 * content (null for binary data).
 */
public class NetworkRequestAttachment {

    private final String name;
    private final byte[] bytes;
    private final String contentType;

    public NetworkRequestAttachment(String name, byte[] bytes, String contentType) {
        this.name = name;
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getContentType() {
        return contentType;
    }
}
