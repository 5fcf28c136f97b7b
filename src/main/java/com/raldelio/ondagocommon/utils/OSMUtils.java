/*
 * Converts between geographic locations and map tiles, which are Web Mercator x and y indexes with
 * 2^zoom tiles per axis. It also derives zoom levels from a resolution or a scale factor.
 * Tile-to-location conversion returns a tile's north-west corner, and tileAtZoom and
 * computeLatLngBounds build on that.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Rect;

public class OSMUtils {

    public static Location toLocation(int xTile, int yTile, int zoomLevel) {
        double latitude = tile2Latitude(yTile, zoomLevel);
        double longitude = tile2Longitude(xTile, zoomLevel);
        return new Location(latitude, longitude);
    }

    public static Location toLocation(OSMTile tile) {
        if(tile != null) {
            return toLocation(tile.getX(), tile.getY(), tile.getZoom());
        } else {
            return null;
        }
    }

    public static OSMTile fromLocation(Location location, int zoomLevel) {
        // Example: latitude 0 and longitude 0 at zoom 1 give x = floor(0.5 * 2) = 1 and y =
        // floor(1 / 2 * 2) = 1.
        int xTile = (int)Math.floor( (location.getLongitude() + 180) / 360 * (1<<zoomLevel) );
        int yTile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(location.getLatitude())) + 1 / Math.cos(Math.toRadians(location.getLatitude()))) / Math.PI) / 2 * (1<<zoomLevel) );
        // Both indexes are clamped to 0..2^zoom - 1, so latitudes beyond the Mercator limit fall
        // onto the first or last row.
        return new OSMTile(filterTileX(xTile, zoomLevel), filterTileY(yTile, zoomLevel), zoomLevel);
    }

    public static OSMTile tileAtZoom(OSMTile tile, int zoomLevel) {
        if(tile != null) {
            // Goes through the tile's north-west corner, so the result is the tile that holds that
            // corner at the new zoom.
            return fromLocation(toLocation(tile), zoomLevel);
        } else {
            return null;
        }
    }

    public static Rect computeLatLngBounds(OSMTile topLeft, OSMTile bottomRight) {
        // A null tile makes toLocation return null, so the getters below throw
        // NullPointerException. The bottom and right edges come from the bottom-right tile's
        // north-west corner.
        Location topLeftLocation = toLocation(topLeft);
        Location bottomRightLocation = toLocation(bottomRight);
        Rect rect = new Rect();
        rect.setTop(topLeftLocation.getLatitude());
        rect.setLeft(topLeftLocation.getLongitude());
        rect.setBottom(bottomRightLocation.getLatitude());
        rect.setRight(bottomRightLocation.getLongitude());
        return rect;
    }

    private static int filterTileY(int yTile, int zoomLevel) {

        if(yTile < 0) {
            yTile = 0;
        }
        if(yTile >= (1<<zoomLevel))
        {
            yTile = ((1<<zoomLevel) - 1);
        }

        return yTile;
    }

    private static int filterTileX(int xTile, int zoomLevel) {

        int result = xTile;
        if(xTile < 0) {
            result = 0;
        }
        if(result >= (1<<zoomLevel))
        {
            result = ((1<<zoomLevel) - 1);
        }

        return result;
    }

    // Bounds functions
    private static double longitude2Tile(double lon, int zoom) { return Math.floor((lon + 180) / 360 * (1 << zoom)); }
    private static double latitude2Tile(double lat, int zoom) { return Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom)); }
    private static double tile2Longitude(int x, int z) {return x / Math.pow(2.0, z) * 360.0 - 180;}
    private static double tile2Latitude(int y, int z) {
        // Inverse Mercator: latitude = atan(sinh(n)), with sinh written out through exp; y 0 gives
        // about 85.05 degrees north.
        double n = Math.PI - y * (2.0 * Math.PI) / Math.pow(2.0, z);
        return Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * (180.0 / Math.PI); }

    //Mercator to Mapbox Zoom Level function
    public static float convertMercatorResolutionToMapboxZoomLevel(float pixelResolution) {

        // Resolution 1 gives log 0, so the result is 17.3 * 0.91071427, about 15.76. Math.log(0)
        // is negative infinity, which is why a zero resolution returns 0 below.
        float initMapboxZoom = 17.3f - (float) Math.log(pixelResolution) * 1.44f;
        float result = initMapboxZoom * 0.91071427f;

        if(pixelResolution != 0) {
            return result;
        } else {
            return 0;
        }
    }

    public static float zoomFromZoomScale(float zoomScale, int initZoom) {
        float finalZoom;
        // Below 1, each halving lowers the zoom by one: scale 0.3 and initZoom 10 go 0.5, then
        // 0.25, which stops the loop and gives 8. Steps are capped at initZoom; with initZoom 0
        // one step still runs, giving -1, which is clamped to 0.
        if (zoomScale < 1.0f) {
            float initZoomF = 1.0f;
            float computedZoom = 0;
            while (initZoomF > zoomScale) {
                initZoomF /= 2.0f;
                computedZoom++;
                if (computedZoom >= initZoom)
                    break;
            }
            finalZoom = initZoom - computedZoom;
            if (finalZoom < 0.0f) {
                finalZoom = 0;
            }
        } else if (zoomScale > 1.0f){
            // Above 1 the zoom grows linearly, e.g. scale 3 on initZoom 10 gives 12.
            finalZoom = initZoom + (zoomScale - 1.0f);
        } else {
            finalZoom = initZoom;
        }
        return finalZoom;
    }

}
