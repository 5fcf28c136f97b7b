/*
 * Supplies map tiles from an OSM-style tile source through a TileLoader, in one of two modes. When
 * buildMissingTileActivated is false, getTile asks the loader for the single tile at the given
 * coordinates and returns it as one bitmap at (0, 0). When it is true, the requested screen tile
 * is projected to geographic bounds and cut into pieces of source tiles at the zoom chosen from
 * the zoom scale, and each piece is fetched and stored as a RenderUnit. If any piece is missing,
 * the whole area is fetched again one zoom level lower, down to zoom 0, and the units are finally
 * sorted by source zoom.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoader;
import com.raldelio.ondagocommon.ui.tile.loader.TileLoaderFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenStreetMapTileProvider implements TileProvider {
    private final MapTileDetail mapTileDetail;
    private final Color missingTileBackgroundColor;
    private final boolean buildMissingTileActivated;
    private final GenericBitmapFactory bitmapFactory;
    private final String tileServerUrl;
    /**
     * Read only by prepareTile on the building path; the constructor without a Map leaves it null
     * and also switches building off.
     */
    private MapProjectionImpl projectionImpl;
    /**
     * Null until the TileLoaderFactory invokes the constructor's callback; close and
     * LoadTileRunnable check for null before use.
     */
    private TileLoader tileLoader;

    public OpenStreetMapTileProvider(MapBundle mapBundle, Map map, Color missingTileBackgroundColor, TileLoaderFactory tileLoaderFactory, boolean buildMissingTileActivated, String tileServerUrl, GenericBitmapFactory bitmapFactory) {
        this.projectionImpl = map.getProjectionImplementation();
        this.mapTileDetail = map.getProjection().getMapTileDetail();
        this.missingTileBackgroundColor = missingTileBackgroundColor;
        this.buildMissingTileActivated = buildMissingTileActivated;
        this.bitmapFactory = bitmapFactory;
        this.tileServerUrl = tileServerUrl;
        // The loader is handed back through a callback rather than returned, so this field is
        // assigned whenever the factory calls it.
        tileLoaderFactory.createTileLoader(mapBundle, map, tileServerUrl, new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader tileLoader) {
                OpenStreetMapTileProvider.this.tileLoader = tileLoader;
            }
        });
    }

    /**
     * Builds a provider from a tile detail alone, as TileProviderFactory does for a Datasource: no
     * missing-tile colour, no building of missing tiles, and the service URL taken from the
     * detail's default URL value.
     */
    public OpenStreetMapTileProvider(TileLoaderFactory tileLoaderFactory, MapTileDetail mapTileDetail, final GenericBitmapFactory bitmapFactory) {
        this.mapTileDetail = mapTileDetail;
        this.missingTileBackgroundColor = null;
        this.buildMissingTileActivated = false;
        this.bitmapFactory = bitmapFactory;
        this.tileServerUrl = mapTileDetail.getTileServerUrl().getDefaultValue();
        tileLoaderFactory.createTileLoader(mapTileDetail, new TileLoaderFactory.TileLoaderFactoryCallback() {
            @Override
            public void handleTileLoader(TileLoader tileLoader) {
                OpenStreetMapTileProvider.this.tileLoader = tileLoader;
            }
        });
    }

    public void setProjectionImpl(MapProjectionImpl projectionImpl) {
        this.projectionImpl = projectionImpl;
    }

    /**
     * Converts a zoom scale to an OSM zoom and clamps it into the detail's min and max zoom; e.g.
     * base 10, max 11 and scale 6 give 10 + floor(log2 6) = 12, clamped to 11.
     */
    private int getZoomFromZoomScale(double zoomScale) {
        int nZoom = getRealZoomFromZoomScale(zoomScale);

        if (nZoom > mapTileDetail.getMaxZoom()) {
            nZoom = mapTileDetail.getMaxZoom();
        } else if (nZoom < mapTileDetail.getMinZoom()) {
            nZoom = mapTileDetail.getMinZoom();
        }

        return nZoom;
    }

    private int getRealZoomFromZoomScale(double zoomScale) {
        return toOSMZoom(zoomScale);
    }

    private int toOSMZoom(double zoomScale) {
        return OpenStreetMapUtils.toOSMZoom(zoomScale, mapTileDetail.getBaseZoom());
    }

    @Override
    public String getServiceUrl() {
        return tileServerUrl;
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
    public int getTileSize() {
        return mapTileDetail.getTileSize();
    }

    @Override
    public float getMapDeviceScale() {
        return mapTileDetail.getMapDeviceScale();
    }

    @Override
    public Color getMissingTileBackgroundColor() {
        return missingTileBackgroundColor;
    }

    @Override
    public String getImageFormat() {
        return mapTileDetail.getImageFormat();
    }

    @Override
    public void getTile(int tileX, int tileY, double zoomScale, double mapDeviceScale, int tileSize, final TileProviderCallback callback) {
        // On the direct path the zoom scale is rounded and used as the tile zoom itself, with no
        // base-zoom conversion or clamping, so scale 14.6 requests zoom 15.
        final int zoom = (int) Math.round(zoomScale);
        if (buildMissingTileActivated) {
            // The argument order (tileSize before mapDeviceScale) matches the private overload, so
            // this calls the building path rather than recursing.
            getTile(tileX, tileY, zoomScale, tileSize, mapDeviceScale, callback);
        } else {
            tileLoader.loadTile(tileX, tileY, (int) Math.round(zoomScale), new TileLoader.TileLoaderCallback() {
                @Override
                public void handleSuccess(byte[] result) {
                    Tile tile = new Tile(zoom);
                    // The whole loaded image becomes the single bitmap at cell (0, 0).
                    tile.setBitmapData(0, 0, result);
                    callback.handleTile(tile);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // A failed load still answers the callback, with a tile that holds no bitmap
                    // data.
                    callback.handleTile(new Tile(zoom));
                }
            });
        }
    }

    /**
     * Entry to the building path: picks the clamped OSM zoom, builds the tile from that zoom
     * downward, then sorts render units by ascending source zoom, so units from lower-zoom
     * fallbacks come before those at the chosen zoom in the list.
     */
    private void getTile(int tileX, int tileY, double zoomScale, int tileSize, double mapDeviceScale, final TileProviderCallback callback) {
        int nosmZoom = getZoomFromZoomScale(zoomScale);
        loadTile(new Tile(zoomScale), tileX, tileY, zoomScale, tileSize, mapDeviceScale, nosmZoom, new TileProviderCallback() {
            @Override
            public void handleTile(Tile tile) {
                Collections.sort(tile.getRenderUnits(), new Comparator<Tile.RenderUnit>() {
                    @Override
                    public int compare(Tile.RenderUnit r1, Tile.RenderUnit r2) {
                        return r1.getSourceZoom() - r2.getSourceZoom();
                    }
                });
                callback.handleTile(tile);
            }
        });
    }

    /**
     * Each pass adds units to the same Tile, so pieces that succeeded earlier stay when a lower
     * zoom is tried; a retry refetches the whole area, not just the missing pieces.
     */
    private void loadTile(Tile tile, final int tileX, final int tileY, double zoomScale, int tileSize, double mapDeviceScale, final int nosmZoom, final TileProviderCallback callback) {
        prepareTile(tile, tileX, tileY, zoomScale, tileSize, mapDeviceScale, nosmZoom, new TileProviderCallback() {
            @Override
            public void handleTile(Tile tile) {
                if (tile.isComplete()) {
                    callback.handleTile(tile);
                } else {
                    // retry with the next lower zoom level to fill missing parts
                    int nosmZoomLower = nosmZoom - 1;
                    // Zoom 0 is the last level tried: from nosmZoom 2 an incomplete tile goes to
                    // 1, then to 0, and after an incomplete pass at 0 the tile is returned
                    // incomplete.
                    if (nosmZoom >= 1) {
                        loadTile(tile, tileX, tileY, zoomScale, tileSize, mapDeviceScale, nosmZoomLower, callback);
                    } else {
                        callback.handleTile(tile);
                    }
                }
            }
        });
    }

    private void prepareTile(Tile tile, final int tileX, final int tileY, double zoomScale, int tileSize, double mapDeviceScale, final int nosmZoom, final TileProviderCallback callback) {
        if (tile == null) {
            tile = new Tile(zoomScale);
        }
        // Reset at the start of every pass; any missing piece below clears it, and loadTile tests
        // it to decide on a retry.
        tile.setComplete(true);

        // Screen tile bounds in map point units: e.g. tileX 2, tileSize 256, zoomScale 2 and
        // mapDeviceScale 1 give left 256 and width 128.
        double left = tileX * tileSize / zoomScale / mapDeviceScale;
        double top = tileY * tileSize / zoomScale / mapDeviceScale;
        double width = tileSize / zoomScale / mapDeviceScale;
        double height = tileSize / zoomScale / mapDeviceScale;

        Location ptTopLeft = projectionImpl.pointToLocation(new Point(left, top));
        Location ptBottomRight = projectionImpl.pointToLocation(new Point(left + width, top + height));

        // Fractional OSM tile coordinates of the corners at this pass's zoom; the integer part
        // names the source tile and the fraction gives the position inside it.
        Point tileTopLeft = OpenStreetMapUtils.getTileXY(nosmZoom, ptTopLeft, tileSize);
        Point tileBottomRight = OpenStreetMapUtils.getTileXY(nosmZoom, ptBottomRight, tileSize);

        double destOffsetX = 0;
        double destOffsetY = 0;

        List<LoadTileRunnable> loadTileRunnables = new ArrayList<>();
        // Walks the x span one source-tile column at a time, cutting at integer boundaries. The
        // loop runs only when the bottom-right coordinate exceeds the top-left one, so an empty
        // span yields no pieces and a complete tile with no units.
        for (double x = tileTopLeft.getX(); x < tileBottomRight.getX(); ) {
            double xMax;
            if (x == Math.floor(tileBottomRight.getX()))
                xMax = tileBottomRight.getX();
            else
                xMax = Math.ceil(x);
            // When x sits exactly on an integer before the end, ceil(x) equals x, so the piece is
            // widened to the next boundary; e.g. x 3.0 with end 4.25 gives xMax 4.
            if (xMax == x && xMax < tileBottomRight.getX()) {
                xMax = xMax + 1;
            } else if (xMax > tileBottomRight.getX()) {
                xMax = tileBottomRight.getX();
            }

            for (double y = tileTopLeft.getY(); y < tileBottomRight.getY(); ) {
                double yMax;
                if (y == Math.floor(tileBottomRight.getY()))
                    yMax = tileBottomRight.getY();
                else
                    yMax = Math.ceil(y);
                if (yMax == y && yMax < tileBottomRight.getY()) {
                    yMax = yMax + 1;
                } else if (yMax > tileBottomRight.getY()) {
                    yMax = tileBottomRight.getY();
                }

                // The destination size is the piece's share of the span scaled to tileSize: for
                // the span 3.5 to 4.25, the piece 3.5 to 4 gets 0.5 / 0.75 * 256 ≈ 170.7 px and
                // the piece 4 to 4.25 gets ≈ 85.3 px, summing to 256.
                double scaledWidth = ((xMax - x) * tileSize) / (tileBottomRight.getX() - tileTopLeft.getX());
                double scaledHeight = ((yMax - y) * tileSize) / (tileBottomRight.getY() - tileTopLeft.getY());

                // Source rectangle in pixels inside the source tile: x 3.5 starts 128 px in with
                // width 128, and the piece 4 to 4.25 starts at 0 with width 64.
                double tileOffsetX = (x - Math.floor(x)) * tileSize;
                double tileOffsetY = (y - Math.floor(y)) * tileSize;
                double tileWidth = (xMax - x) * tileSize;
                double tileHeight = (yMax - y) * tileSize;

                loadTileRunnables.add(new LoadTileRunnable(tileOffsetX, tileOffsetY, tileWidth, tileHeight, destOffsetX, destOffsetY, scaledWidth, scaledHeight, (int) Math.floor(x), (int) Math.floor(y), nosmZoom));

                // Steps to the next boundary, or a full tile when already on one, so each step
                // advances; the destination offset grows by the same share used for scaledHeight.
                double yDelta = Math.ceil(y) - y;
                if (yDelta == 0)
                    yDelta = 1;

                y += yDelta;

                destOffsetY += yDelta * tileSize / (tileBottomRight.getY() - tileTopLeft.getY());
            }

            double xDelta = Math.ceil(x) - x;
            if (xDelta == 0)
                xDelta = 1;

            x += xDelta;

            destOffsetX += xDelta * tileSize / (tileBottomRight.getX() - tileTopLeft.getX());

            // Each column starts its rows again from the top of the destination.
            destOffsetY = 0;
        }

        // Pieces load strictly in order on the calling thread, since run() is called directly
        // rather than on another thread; completion is read through the volatile flag set in the
        // loader callback.
        for (LoadTileRunnable loadTileRunnable : loadTileRunnables) {
            loadTileRunnable.run();
            // wait until the loader callback has been invoked
            while (!loadTileRunnable.isCompleted()) {
            }

            // An error, or no result at all (as when tileLoader was still null), marks the tile
            // incomplete and adds no unit for that piece.
            if (loadTileRunnable.getError() != null) {
                tile.setComplete(false);
            } else if (loadTileRunnable.getResult() != null) {
                // The source rect is in source-tile pixels and the dest rect in this tile's
                // pixels; the unit keeps the integer tile indices and the zoom of the piece.
                Rect sourceRect = Rect.create(loadTileRunnable.getLeft(), loadTileRunnable.getTop(), loadTileRunnable.getWidth(), loadTileRunnable.getHeight());
                Rect destRect = Rect.create(loadTileRunnable.getDestRectX(), loadTileRunnable.getDestRectY(), loadTileRunnable.getDestRectWidth(), loadTileRunnable.getDestRectHeight());
                Tile.RenderUnit renderUnit = new Tile.RenderUnit(new Point(loadTileRunnable.getTileX(), loadTileRunnable.getTileY()), loadTileRunnable.getZoom(), sourceRect, destRect, loadTileRunnable.getResult());
                tile.getRenderUnits().add(renderUnit);
            } else {
                tile.setComplete(false);
            }
        }

        // The callback runs synchronously at the end of the pass, after every piece has finished.
        callback.handleTile(tile);
    }

    @Override
    public void close() {
        // Skipped when the factory never delivered a loader.
        if (tileLoader != null) {
            tileLoader.deinitialize();
        }
    }

    @Override
    public boolean isLocalHostServerSupported() {
        return true;
    }

    @Override
    public boolean isOffsetableWhenZoomedOut() {
        return true;
    }

    /**
     * One source-tile piece to fetch: its source rect, destination rect, tile indices and zoom,
     * plus the loader's outcome, which prepareTile reads once completed is true.
     */
    private class LoadTileRunnable implements Runnable {
        private final double left;
        private final double top;
        private final double width;
        private final double height;
        private final double destRectX;
        private final double destRectY;
        private final double destRectWidth;
        private final double destRectHeight;
        private final int tileX;
        private final int tileY;
        private final int zoom;
        /**
         * Volatile so the loop in prepareTile sees the write made in the loader callback, even if
         * that callback runs on another thread.
         */
        private volatile boolean completed;
        private byte[] result;
        private OndagoError resultError;

        public LoadTileRunnable(double left, double top, double width, double height, double destRectX, double destRectY, double destRectWidth, double destRectHeight, int tileX, int tileY, int zoom) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.destRectX = destRectX;
            this.destRectY = destRectY;
            this.destRectWidth = destRectWidth;
            this.destRectHeight = destRectHeight;
            this.tileX = tileX;
            this.tileY = tileY;
            this.zoom = zoom;
        }

        @Override
        public void run() {
            // Without a loader the piece completes at once with neither result nor error, and
            // prepareTile counts it as missing.
            if (tileLoader != null) {
                tileLoader.loadTile(tileX, tileY, zoom, new TileLoader.TileLoaderCallback() {
                    @Override
                    public void handleSuccess(byte[] result) {
                        LoadTileRunnable.this.result = result;
                        completed = true;
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        resultError = error;
                        completed = true;
                    }
                });
            } else {
                completed = true;
            }
        }

        public double getLeft() {
            return left;
        }

        public double getTop() {
            return top;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public double getDestRectX() {
            return destRectX;
        }

        public double getDestRectY() {
            return destRectY;
        }

        public double getDestRectWidth() {
            return destRectWidth;
        }

        public double getDestRectHeight() {
            return destRectHeight;
        }

        public int getTileX() {
            return tileX;
        }

        public int getTileY() {
            return tileY;
        }

        public int getZoom() {
            return zoom;
        }

        public byte[] getResult() {
            return result;
        }

        public OndagoError getError() {
            return resultError;
        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
