/*
 * Serves map tiles through a TileLoader that the factory hands back by callback, with limits, size
 * and format from the map projection's MapTileDetail. getTile loads the tile at the rounded zoom.
 * When the load succeeds without data, buildTileForZoom fetches the four tiles one zoom level
 * deeper and draws each into a quarter of a new background bitmap. A failed load yields a Tile
 * marked incomplete rather than null.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoader;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides/renders map tiles from a loader.
 */
public class OndagoTileProvider implements TileProvider {

    /**
     * Read once from the map's projection; the zoom, size, scale and format getters all delegate
     * to it.
     */
    private final MapTileDetail mapTileDetail;
    private final Color missingTileBackgroundColor;
    /**
     * Set by the factory callback; while it is null, getTile returns without calling its callback.
     */
    private TileLoader tileLoader;
    private final GenericBitmapFactory bitmapFactory;


    public OndagoTileProvider(final MapBundle mapBundle, Map map,
                       final Color missingTileBackgroundColor, TileLoaderFactory tileLoaderFactory,
                       GenericBitmapFactory bitmapFactory) {
        this.mapTileDetail = map.getProjection().getMapTileDetail();
        this.missingTileBackgroundColor = missingTileBackgroundColor;
        this.bitmapFactory = bitmapFactory;

        TileLoaderFactory.TileLoaderFactoryCallback tileLoaderFactoryCallback = new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader tileLoader) {
                OndagoTileProvider.this.tileLoader = tileLoader;
            }
        };

        tileLoaderFactory.createTileLoader(mapBundle, map, null, tileLoaderFactoryCallback);

    }

    /**
     * Returns null for negative coordinates, a target zoom above the maximum, or zoomDelta above 2
     * (at most 4×4 sub-tiles). Child tiles start at column and row times 2^zoomDelta: zoom 5,
     * delta 1, column 3, row 7 loads zoom 6, columns 6–7, rows 14–15.
     */
    private void buildTileForZoom(final int zoom, final int zoomDelta, final int column, final int row, final int tileSize, final TileProviderCallback callback) {
        if (column < 0 || row < 0 || (zoom + zoomDelta) > this.mapTileDetail.getMaxZoom() || zoomDelta > 2) {
            callback.handleTile(null);
            return;
        }
        final int tilesInRowOrColumn = (int) Math.pow(2, zoomDelta);
        final int columnFirst = column * tilesInRowOrColumn;
        final int rowFirst = row * tilesInRowOrColumn;

        List<Promise<byte[]>> promises = new ArrayList<>();
        for (int r = rowFirst; r < (rowFirst + tilesInRowOrColumn); r++) {
            for (int c = columnFirst; c < (columnFirst + tilesInRowOrColumn); c++) {
                promises.add(createTileLoadingPromise(c, r, zoom + zoomDelta));
            }
        }

        // The drawing step below assumes the results keep the row-by-row order in which the
        // promises were added.
        Promise<List<byte[]>> sequentialTileLoadingPromise = Promise.sequence(promises);
        sequentialTileLoadingPromise.
                then(tiles -> {
                    boolean anyTileAvailable = false;
                    if (tiles != null) {
                        for (byte[] bytes : tiles) {
                            if (bytes != null) {
                                anyTileAvailable = true;
                                break;
                            }
                        }
                    }
                    // If every sub-tile came back null, the callback gets null instead of an empty
                    // background.
                    if (anyTileAvailable) {
                        // create background
                        GenericBitmap bitmap = bitmapFactory.createRectangle(Color.MAP_TILE_BACKGROUND, tileSize, tileSize);
                        // Slot size per sub-tile: tileSize 256 with delta 1 gives 128, so the
                        // third result wraps to row 1, column 0, drawn at (0, 128).
                        int tileSplitedSize = tileSize / tilesInRowOrColumn;
                        int rowOffset = 0;
                        int columnOffset = 0;
                        for (byte[] data : tiles) {
                            GenericBitmap tileBitmap = bitmapFactory.createFromBytes(data, 1);
                            // The wrap is checked before drawing, so the first tile of each new
                            // row lands at column 0.
                            if (columnOffset >= tilesInRowOrColumn) {
                                rowOffset++;
                                columnOffset = 0;
                            }
                            // The source rectangle is the full tileSize square of the sub-tile;
                            // the destination is its slot in the composite.
                            bitmap = bitmapFactory.renderImageOnImage(bitmap, tileBitmap, Rect.create(0, 0, tileSize, tileSize), Rect.create(columnOffset * tileSplitedSize, rowOffset * tileSplitedSize, tileSplitedSize, tileSplitedSize));
                            columnOffset++;
                        }
                        // Stamped with the integer zoom and holding the encoded composite bitmap.
                        Tile tile = new Tile(zoom);
                        tile.setBitmapData(0, 0, bitmap.toByteArray());
                        callback.handleTile(tile);
                    } else {
                        if (zoom >= 0) {
                            callback.handleTile(null);
                        } else {
                            callback.handleTile(null);
                        }
                    }
                }).error(error -> callback.handleTile(null));
    }

    /**
     * Turns one loadTile callback into a Promise: success resolves with the bytes, which may be
     * null, and failure rejects with the error.
     */
    private Promise<byte[]> createTileLoadingPromise(final int column, final int row, final int zoom) {
        return new Promise<>(promiseCallback -> this.tileLoader.loadTile(column, row, zoom, new TileLoader.TileLoaderCallback() {
            @Override
            public void handleSuccess(byte[] data) {
                promiseCallback.resolve(data);
            }

            @Override
            public void handleFailure(OndagoError error) {
                promiseCallback.reject(error);
            }
        }));
    }

    @Override
    public int getMinZoom() {
        return mapTileDetail.getMinZoom();
    }

    @Override
    public int getMaxZoom() {
        return mapTileDetail.getMaxZoom();
    }

    @Override
    public int getBaseZoom() {
        return mapTileDetail.getBaseZoom();
    }

    @Override
    public String getServiceUrl() {
        return null;
    }

    @Override
    public int getTileSize() {
        return mapTileDetail.getTileSize();
    }

    @Override
    public float getMapDeviceScale() {
        return mapTileDetail.getMapDeviceScale();
    }

    @Override
    public boolean isLocalHostServerSupported() {
        return true;
    }

    @Override
    public Color getMissingTileBackgroundColor() {
        return this.missingTileBackgroundColor;
    }

    @Override
    public String getImageFormat() {
        return this.mapTileDetail.getImageFormat();
    }

    @Override
    public void getTile(final int column, final int row, final double zoomScale, double scale, final int tileSize, final TileProviderCallback callback) {
        // Rounds to the nearest level, e.g. 3.5 gives 4 and 2.4 gives 2; the Tile below keeps the
        // unrounded zoomScale.
        final int zoom = (int) Math.round(zoomScale);
        if (this.tileLoader != null) {
            this.tileLoader.loadTile(column, row, zoom, new TileLoader.TileLoaderCallback() {
                @Override
                public void handleSuccess(byte[] data) {
                    if (data != null) {
                        Tile tile = new Tile(zoomScale);//note also store zoomScale here
                        tile.setBitmapData(0, 0, data);
                        callback.handleTile(tile);
                    } else {
                        // Falls back only one level deeper; buildTileForZoom itself does not fall
                        // back again.
                        if (zoom >= 0) {
                            // compose the tile from the tiles of the next zoom level
                            buildTileForZoom(zoom, 1, column, row, tileSize, callback);
                        } else {
                            callback.handleTile(null);
                        }
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // Failure yields a tile without bitmap data, flagged incomplete, rather than
                    // null.
                    Tile tile = new Tile(zoomScale);
                    tile.setComplete(false);
                    callback.handleTile(tile);
                }
            });
        }
    }

    @Override
    public boolean isOffsetableWhenZoomedOut() {
        return false;
    }

    @Override
    public void close() {
        // Null when the factory never delivered a loader.
        if (this.tileLoader != null) {
            this.tileLoader.deinitialize();
        }
    }
}
