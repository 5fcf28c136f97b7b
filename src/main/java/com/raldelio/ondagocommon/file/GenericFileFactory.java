/*
 * Creates GenericFile instances from a path, a URL, or bytes with a content type.
 */
package com.raldelio.ondagocommon.file;

public interface GenericFileFactory {
    GenericFile createFileFromPath( String path );
    GenericFile createFileFromURL( String url );
    GenericFile createFileFromBytes( byte[] data, String contentType );
}
