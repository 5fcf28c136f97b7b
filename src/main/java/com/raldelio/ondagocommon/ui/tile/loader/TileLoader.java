/*
 * Contract for tile sources. Call initialize before loading and deinitialize afterwards. Tiles are
 * requested by coordinates, by bounding box or by URL, and the callback's handleSuccess with null
 * bytes means no tile was found.
 */
package com.raldelio.ondagocommon.ui.tile.loader;

import com.raldelio.ondagocommon.error.OndagoError;

public interface TileLoader {

    void initialize();

    void deinitialize();

    void loadTile(int x, int y, int zoom, TileLoaderCallback callback);

    void loadTile(int x, int y, int zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, TileLoaderCallback callback);

    void loadMapboxFile(String url, int x, int y, int z, TileLoaderCallback callback);

    interface TileLoaderCallback {
        void handleSuccess(byte[] tileBytes);
        void handleFailure(OndagoError error);
    }
}
