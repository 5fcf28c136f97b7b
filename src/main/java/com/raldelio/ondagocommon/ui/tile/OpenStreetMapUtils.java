/*
 * Static conversions between geographic locations, OSM tile coordinates, zoom levels and zoom
 * scales, used by the tile providers to choose a zoom and find the tiles that cover a location.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

public final class OpenStreetMapUtils {
    private OpenStreetMapUtils() {
    }

    /**
     * Returns fractional Web Mercator tile coordinates for a location in degrees; lon 0, lat 0 at
     * zoom 1 gives (1, 1). Values within one pixel (1 / tileSize of a tile) of a border snap onto
     * it, e.g. 3.998 becomes 4 at tileSize 256, so slivers do not become separate pieces. The
     * result is not clamped.
     */
    public static Point getTileXY(int zoom, Location location, int tileSize) {
        double lat_rad = location.getLatitude();
        double lon = location.getLongitude();

        double xtile = ((lon + 180) / 360) * (1 << zoom);
        double ytile = (1 - (Math.log(Math.tan(Math.toRadians(lat_rad)) + 1 / Math.cos(Math.toRadians(lat_rad))) / Math.PI)) / 2 * (1 << zoom);

        // snap to tile borders when closer than one pixel
        double epsilon = 1.0 / tileSize;

        if (xtile - Math.floor(xtile) < epsilon) {
            xtile = Math.floor(xtile);
        }
        if (ytile - Math.floor(ytile) < epsilon) {
            ytile = Math.floor(ytile);
        }
        if (Math.ceil(xtile) - xtile < epsilon) {
            xtile = Math.ceil(xtile);
        }
        if (Math.ceil(ytile) - ytile < epsilon) {
            ytile = Math.ceil(ytile);
        }

        return new Point(xtile, ytile);
    }

    /**
     * Uses the same projection but floors to integer tile indices clamped into 0 to 2^zoom - 1, so
     * points off the map still map to an edge tile; zoom must stay below 31 for 1 << zoom to be a
     * positive int.
     */
    public static Point getTileCoords(int zoom, Location location) {
        double lat_rad = location.getLatitude();
        double lon = location.getLongitude();

        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int ytile = (int) Math.floor((1 - (Math.log(Math.tan(Math.toRadians(lat_rad)) + 1 / Math.cos(Math.toRadians(lat_rad))) / Math.PI)) / 2 * (1 << zoom));

        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);

        return (new Point(xtile, ytile));
    }

    /**
     * Adds the whole number of doublings in zoomScale to baseZoom, rounding toward baseZoom: base
     * 10 with scale 3 gives 11, and with scale 0.3 gives 9.
     */
    public static int toOSMZoom(double zoomScale, int baseZoom) {
        int realZoom;
        if (zoomScale > 1) {
            realZoom = baseZoom + (int) Math.floor(Math.log(zoomScale) / Math.log(2));
        } else if (zoomScale < 1) {
            realZoom = baseZoom - (int) Math.floor(Math.log(1 / zoomScale) / Math.log(2));
        } else {
            realZoom = baseZoom;
        }
        return realZoom;
    }

    /**
     * Inverse for whole levels: with base 10, zoom 12 gives 4 and zoom 8 gives 0.25.
     */
    public static double toZoomScale(int osmZoom, int baseZoom) {
        int absZoomDelta = Math.abs(osmZoom - baseZoom);
        if (osmZoom > baseZoom) {
            return Math.pow(2, absZoomDelta);
        } else if (osmZoom < baseZoom) {
            return 1. / Math.pow(2, absZoomDelta);
        } else {
            return 1;
        }
    }
}
