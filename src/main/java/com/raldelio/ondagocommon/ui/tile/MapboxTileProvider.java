/*
 * Fixed tile settings for a server: zoom 0 to 22 with base zoom 14, PNG images, device scale 1 and
 * black for missing tiles. The URL and tile size come from the constructor.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.model.Color;

/**
 * Tile provider settings for a Mapbox server.
 */
public class MapboxTileProvider implements TileProvider {

    private final String url;
    private final int tileSize;

    public MapboxTileProvider(final String url, final int tileSize) {
        this.url = url;
        this.tileSize = tileSize;
    }

    @Override
    public int getMinZoom() {
        return 0;
    }

    @Override
    public int getMaxZoom() {
        return 22;
    }

    @Override
    public boolean isLocalHostServerSupported() {
        // Returns false, unlike the two other providers here.
        return false;
    }

    @Override
    public int getBaseZoom() {
        return 14;
    }

    @Override
    public String getServiceUrl() {
        return this.url;
    }

    @Override
    public float getMapDeviceScale() {
        return 1;
    }

    @Override
    public int getTileSize() {
        return tileSize;
    }

    @Override
    public String getImageFormat() {
        return "png";
    }

    @Override
    public void getTile(int column, int row, double zoomScale, double scale, int tileSize, TileProviderCallback callback) {

    }

    @Override
    public Color getMissingTileBackgroundColor() {
        return Color.BLACK;
    }

    @Override
    public boolean isOffsetableWhenZoomedOut() {
        return false;
    }

    @Override
    public void close() {

    }
}
