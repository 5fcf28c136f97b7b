/*
 * Declares the contract that tile sources meet: zoom range and base zoom, tile size and image
 * format, service URL, a missing-tile colour, and a getTile that answers through
 * TileProviderCallback.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.model.Color;

public interface TileProvider extends FileProvider {
    void close();

    int getMinZoom();

    int getMaxZoom();

    int getBaseZoom();

    int getTileSize();

    float getMapDeviceScale();

    Color getMissingTileBackgroundColor();

    String getImageFormat();

    String getServiceUrl();

    interface TileProviderCallback {
        void handleTile(Tile tile);
    }

    void getTile(int tileX, int tileY, double zoomScale, double mapDeviceScale, int tileSize, TileProviderCallback callback);

    boolean isLocalHostServerSupported();

    boolean isOffsetableWhenZoomedOut();
}
