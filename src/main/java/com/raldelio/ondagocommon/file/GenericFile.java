/*
 * Describes a file by id, path, URL, content type and bytes.
 */
package com.raldelio.ondagocommon.file;

public interface GenericFile {
    String getId();
    String getPath();
    String getUrl();
    String getContentType();
    byte[] getBytes();
    boolean containData();
    void deleteSelf();
}
