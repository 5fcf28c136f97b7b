/*
 * Projection proxy for maps drawn on their own tile grid, placed inside the OSM world grid: map
 * tile (0, 0) at map zoom z is the world tile that contains latitude 0, longitude 0 at zoom z +
 * 10, and world zoom is map zoom plus 10. toWorldLocation(Location) projects a map location to a
 * point with the MapProjectionImpl, finds its map tile and the fraction within it, converts that
 * tile's corners to world tiles and interpolates between their locations. toMapLocation runs the
 * same steps backwards. Screen points are converted with worldTileSize instead of mapTileSize, and
 * bounds checks compare a location's map tile, scaled to pixels, against the stored map size.
 */
package com.raldelio.ondagocommon.map.projection;

import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.OSMUtils;

public class OndagoProjectionProxy implements ProjectionProxy {

    // zoom 0, world location (0 deg Lat, 0 deg Lng), the reference is zoom 10 in open street map
    private final static int TILE_ZOOM_ZERO = 10;

    // the zoom equivalent is zoom 10 in open street map
    private final static float WORLD_ZOOM_ZERO = 10;

    // the projection implementation
    private final MapProjectionImpl projectionImpl;

    // the tile size for map
    private final int mapTileSize;

    // base zoom of the map
    private final int mapBaseZoom;

    // size of the map
    private final Size mapSize;

    // the world tile size
    private final int worldTileSize;

    /**
     * The bounds and corner methods read mapSize without null checks, so it must be non-null for
     * those calls.
     */
    public OndagoProjectionProxy(MapProjectionImpl projectionImpl,
                                 int mapTileSize, int mapBaseZoom, Size mapSize, int worldTileSize) {
        this.projectionImpl = projectionImpl;
        this.mapTileSize = mapTileSize;
        this.mapBaseZoom = mapBaseZoom;
        this.mapSize = mapSize;
        this.worldTileSize = worldTileSize;
    }

    @Override
    public OSMTile toWorldOSMTile(OSMTile mapTile) {
        if (mapTile == null) {
            return null;
        }
        // Offsets the map tile by the world tile that holds latitude 0, longitude 0 at the map
        // zoom plus 10. If that origin tile is (2048, 2048) at zoom 12, map tile (3, 2) at zoom 2
        // becomes world tile (2051, 2050) at zoom 12.
        OSMTile worldTileZero = OSMUtils.fromLocation(new Location(0,0), mapTile.getZoom() + TILE_ZOOM_ZERO);
        int x = worldTileZero.getX() + mapTile.getX();
        int y = worldTileZero.getY() + mapTile.getY();
        return new OSMTile(x, y, worldTileZero.getZoom());
    }

    @Override
    public OSMTile toMapOSMTile(OSMTile worldTile) {
        if (worldTile == null) {
            return null;
        }
        // Inverse of toWorldOSMTile: the origin tile is taken at the world tile's own zoom and
        // subtracted, and the zoom drops by 10, so (2051, 2050, 12) returns to (3, 2, 2).
        OSMTile tileForZero = OSMUtils.fromLocation(new Location(0,0), worldTile.getZoom());
        int x = worldTile.getX() - tileForZero.getX();
        int y = worldTile.getY() - tileForZero.getY();
        return new OSMTile(x, y, worldTile.getZoom() - TILE_ZOOM_ZERO);
    }

    @Override
    public Location toWorldLocation(Location mapLocation) {
        if (mapLocation != null) {
            Point mainMapPoint = projectionImpl.locationToPoint(mapLocation);
            // Dividing by mapTileSize gives a position in map tiles. The floor is the tile index
            // and the remainder is the position inside that tile.
            double tileXFraction = mainMapPoint.x / mapTileSize;
            double tileYFraction = mainMapPoint.y / mapTileSize;
            double tileXj = Math.floor(tileXFraction);
            double tileYj = Math.floor(tileYFraction);
            // tile2 is the diagonal neighbour. The code treats the locations of tile1 and tile2 as
            // the top-left and bottom-right corners of the containing tile, and their differences
            // as the tile's height in latitude and width in longitude.
            OSMTile tile1 = new OSMTile((int) tileXj, (int) tileYj, mapBaseZoom);
            OSMTile tile2 = new OSMTile((int) (tileXj + 1), (int) (tileYj + 1), mapBaseZoom);
            tile1 = toWorldOSMTile(tile1);
            tile2 = toWorldOSMTile(tile2);
            Location loc1 = OSMUtils.toLocation(tile1);
            Location loc2 = OSMUtils.toLocation(tile2);
            double diffLat = loc1.getLatitude() - loc2.getLatitude();
            double diffLng = loc2.getLongitude() - loc1.getLongitude();
            // Interpolates linearly inside the tile: with tileYFraction 2.25 the offset is 0.25,
            // so the latitude lies a quarter of the tile height below the top edge. Longitude
            // moves east in the same way.
            double worldPointLat = loc1.getLatitude() - (tileYFraction - tileYj) * diffLat;
            double worldPointLng = loc1.getLongitude() + (tileXFraction - tileXj) * diffLng;

            return new Location(worldPointLat, worldPointLng);
        }
        return null;
    }

    @Override
    public Location toMapLocation(Location worldLocation) {
        if (worldLocation != null) {
            // Tiles the world location at world zoom (map base zoom plus 10), then builds the
            // diagonal neighbour to get the tile's corner locations, mirroring
            // toWorldLocation(Location).
            OSMTile worldTile = OSMUtils.fromLocation(worldLocation, (int) toWorldZoom(mapBaseZoom));
            OSMTile worldTile2 = new OSMTile(worldTile.getX() + 1, worldTile.getY() + 1, worldTile.getZoom());

            Location worldLoc1 = OSMUtils.toLocation(worldTile);
            Location worldLoc2 = OSMUtils.toLocation(worldTile2);
            double diffLat = worldLoc1.getLatitude() - worldLoc2.getLatitude();
            double diffLng = worldLoc2.getLongitude() - worldLoc1.getLongitude();
            // The fractions are measured from the east and south edges and then flipped. A
            // longitude a quarter of the tile width east of the west edge gives (lng2 - lng) /
            // diffLng = 0.75, so tileXFraction is 0.25.
            double tileXFraction = 1 - (worldLoc2.getLongitude() - worldLocation.getLongitude()) / diffLng;
            double tileYFraction = 1 - (worldLocation.getLatitude() - worldLoc2.getLatitude()) / diffLat;

            OSMTile mapTile = toMapOSMTile(worldTile);

            // The map pixel position is the map tile index times mapTileSize plus the fraction of
            // one tile; the projection then turns that pixel back into a map location.
            double mapPointX = mapTile.getX() * mapTileSize + mapTileSize * tileXFraction;
            double mapPointY = mapTile.getY() * mapTileSize + mapTileSize * tileYFraction;

            return projectionImpl.pointToLocation(new Point(mapPointX, mapPointY));
        }
        return null;
    }

    @Override
    public Location toWorldLocation(Point mainMapPoint) {
        // Unlike the location methods, point conversion scales by worldTileSize and starts at the
        // world origin tile. Screen pixel (0, 0) therefore maps to the location of the world tile
        // that holds latitude 0, longitude 0.
        OSMTile tile = OSMUtils.fromLocation(new Location(0, 0), (int) toWorldZoom(mapBaseZoom));

        double x = mainMapPoint.getX() / worldTileSize;
        double y = mainMapPoint.getY() / worldTileSize;

        x = tile.getX() + Math.floor(x);
        y = tile.getY() + Math.floor(y);

        // Fraction inside the tile. For example, with worldTileSize 256, x = 600 lies 2 tiles
        // right of the origin tile, with xj = 600 / 256 - 2 = 0.34375.
        double xj = mainMapPoint.getX() / worldTileSize - Math.floor(mainMapPoint.getX() / worldTileSize);
        double yj = mainMapPoint.getY() / worldTileSize - Math.floor(mainMapPoint.getY() / worldTileSize);

        OSMTile tile1 = new OSMTile((int) x, (int) y, (int) toWorldZoom(mapBaseZoom));
        OSMTile tile2 = new OSMTile((int) x + 1, (int) y + 1, (int) toWorldZoom(mapBaseZoom));

        Location loc1 = OSMUtils.toLocation(tile1);
        Location loc2 = OSMUtils.toLocation(tile2);
        double diffLat = loc1.getLatitude() - loc2.getLatitude();
        double diffLng = loc2.getLongitude() - loc1.getLongitude();
        double worldPointLat = loc1.getLatitude() - yj * diffLat;
        double worldPointLng = loc1.getLongitude() + xj * diffLng;

        return new Location(worldPointLat, worldPointLng);
    }

    @Override
    public boolean isInsideMapBounds(Location worldLocation) {
        if (worldLocation != null) {
            OSMTile worldTile = OSMUtils.fromLocation(worldLocation, (int) toWorldZoom(mapBaseZoom));
            OSMTile mapTile = toMapOSMTile(worldTile);
            // Pixel position of the tile's top-left, scaled by worldTileSize. The location counts
            // as inside when that position is within 0 to the map width and height inclusive, so a
            // location in a tile that starts exactly at the map's right edge still passes.
            int x = mapTile.getX() * worldTileSize;
            int y = mapTile.getY() * worldTileSize;
            if (x < 0 || y < 0 || x > mapSize.getWidth() || y > mapSize.getHeight()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public double rotationFromNorthAtLocation(Location worldLocation) {
        return projectionImpl.rotationFromNorthAtLocation(worldLocation);
    }

    @Override
    public Location getWorldTopLeftCornerForMap(Location mapCenterWorldLocation, double mapZoom,
                                                Size mapSize) {
        // Same scale rule as the OSM proxy, but the reference is world zoom. With mapBaseZoom 5
        // the world zoom is 15 and diff is mapZoom - 14, so mapZoom 13 gives scale 0.5 and doubles
        // the size argument.
        double diff =  mapZoom - (((int) toWorldZoom(mapBaseZoom)) - 1);
        double scale = 1f;
        if (diff > 0) {
            scale = Math.pow(2, diff);
        } else if (diff < 0 ){
            scale = 1 / Math.pow(2, Math.abs(diff));
        }
        Size zoomedMapSize = new Size((float) (mapSize.width / scale), (float) (mapSize.height / scale));
        return toWorldLocation(new Point(zoomedMapSize.width / 2, zoomedMapSize.height / 2f));
    }

    @Override
    public Location getWorldBottomRightCornerForMap(Location mapCenterWorldLocation, double mapZoom,
                                                    Size mapSize) {
        double diff = mapZoom - (((int) toWorldZoom(mapBaseZoom)) - 1);
        double scale = 1f;
        if (diff > 0) {
            scale = Math.pow(2, diff);
        } else if (diff < 0) {
            scale = 1 / Math.pow(2, Math.abs(diff));
        }
        Size zoomedMapSize = new Size((float) (mapSize.width / scale), (float) (mapSize.height / scale));
        // Offsets are taken from the stored map size, which must be non-null, while the zoomed
        // size comes from the argument.
        return toWorldLocation(new Point(this.mapSize.width - zoomedMapSize.width / 2,
                this.mapSize.height - zoomedMapSize.height / 2.0));
    }

    @Override
    public boolean canIndexByTile() {
        // Map tiles differ from world tiles here, so tile indexing is not offered.
        return false;
    }

    @Override
    public MapProjectionImpl getProjectionImpl() {
        return projectionImpl;
    }

    @Override
    public Location getMapTopLeftCornerWorldLocation() {
        return toWorldLocation(new Point(0d, 0d));
    }

    @Override
    public Location getMapBottomRightCornerWorldLocation() {
        return toWorldLocation(new Point(mapSize.getWidth(), mapSize.getHeight()));
    }

    @Override
    public float toMapZoom(float worldZoom) {
        // The zoom offset matches TILE_ZOOM_ZERO, which keeps zoom and tile conversions consistent
        // with each other.
        return worldZoom - WORLD_ZOOM_ZERO;
    }

    @Override
    public float toWorldZoom(float mapZoom) {
        return mapZoom + WORLD_ZOOM_ZERO;
    }
}
