/*
 * Adapts a TileLoader to the TileProvider interface. Each constructor asks a TileLoaderFactory for
 * a loader and stores it when the factory's callback fires. Only the bounding-box getTile overload
 * does any work: it rounds the zoom, passes the coordinates to the stored loader and wraps the
 * returned bytes in a Tile for the caller. The other overrides return fixed values.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoader;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;

public class WMSTileProvider implements TileProvider {

    private final String tileServerUrl;

    /**
     * Not final because it is assigned inside the factory callback rather than directly in the
     * constructor. getTile uses it without a check, so the callback must have run before the first
     * tile request.
     */
    private TileLoader tileLoader;

    public WMSTileProvider(MapBundle mapBundle, Map map, TileLoaderFactory tileLoaderFactory, String tileServerUrl) {
        this.tileServerUrl = tileServerUrl;
        // The loader reaches this object only through the callback below, so the field stays unset
        // until the factory calls handleTileLoader.
        tileLoaderFactory.createTileLoader(mapBundle, map, null, new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader newTileLoader) {
                tileLoader = newTileLoader;
            }
        });
    }

    public WMSTileProvider(TileLoaderFactory tileLoaderFactory, MapTileDetail mapTileDetail) {
        // The server URL is the default value of the detail's tile server entry, so no
        // per-language variant is chosen here.
        this.tileServerUrl = mapTileDetail.getTileServerUrl().getDefaultValue();
        tileLoaderFactory.createTileLoader(mapTileDetail, new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader newTileLoader) {
                tileLoader = newTileLoader;
            }
        });
    }

    @Override
    public boolean isLocalHostServerSupported() {
        return true;
    }

    @Override
    public String getServiceUrl() {
        return tileServerUrl;
    }

    @Override
    public void close() {
        // Nothing to close.
    }

    @Override
    public String getImageFormat() {
        return "png";
    }

    /**
     * This overload never invokes the callback, so callers get tiles only through the bounding-box
     * overload below.
     */
    @Override
    public void getTile(int x, int y, double zoom, double scale, int tileSize, TileProviderCallback callback) {
        // Nothing to do.
    }

    public void getTile(int x, int y, double zoom, double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude, double bottomRightLongitude, final TileProviderCallback callback) {
        // Math.round rounds half up, so zoom 3.5 becomes 4, 3.49 becomes 3 and 7.6 becomes 8.
        int zoomInteger = (int)Math.round(zoom);
        tileLoader.loadTile(x, y, zoomInteger, topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude, new TileLoader.TileLoaderCallback() {
            @Override
            public void handleSuccess(byte[] tileBytes) {
                // Null bytes mean the loader found no tile, so the caller receives a null Tile
                // rather than an empty one.
                Tile tile = null;
                if (tileBytes != null) {
                    tile = new Tile(0.0);
                    tile.setBitmapData(0, 0, tileBytes);
                }
                callback.handleTile(tile);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // On a failure the error is dropped and the caller receives a Tile marked
                // incomplete, which it can tell apart from the null Tile sent for a missing tile.
                Tile tile = new Tile(0.0);
                tile.setComplete(false);
                callback.handleTile(tile);
            }
        });
    }

    @Override
    public int getBaseZoom() {
        return 0;
    }

    @Override
    public boolean isOffsetableWhenZoomedOut() {
        return false;
    }

    @Override
    public Color getMissingTileBackgroundColor() {
        return null;
    }

    /**
     * This and the neighbouring getters return constant zeros or null, whatever the loader or the
     * map holds.
     */
    @Override
    public float getMapDeviceScale() {
        return 0;
    }

    @Override
    public int getTileSize() {
        return 0;
    }

    @Override
    public int getMinZoom() {
        return 0;
    }

    @Override
    public int getMaxZoom() {
        return 0;
    }
}
