/*
 * Declares a file provider that fetches a map style for a URL, size and scale and hands it back
 * through a callback as a MapboxFile.
 */
package com.raldelio.ondagocommon.ui.tile;

public interface StyleProvider extends FileProvider {
    void close();

    boolean isLocalHostServerSupported();

    String getServiceUrl();

    void getStyle(String url, int width, int height, int scale, StyleProviderCallback callback);

    public interface StyleProviderCallback {
        void handleStyle(MapboxFile mapboxFile);
    }
}
