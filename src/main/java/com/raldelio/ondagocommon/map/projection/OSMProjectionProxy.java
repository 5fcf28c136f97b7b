/*
 * Projection proxy for maps whose coordinates are plain world coordinates: location, tile and zoom
 * conversions return their input, and only screen points go through the MapProjectionImpl. The
 * constructor turns the two corner locations into OSM tiles at the base zoom. isInsideMapBounds
 * compares a location's tile against that tile range, and has a separate corner-comparison branch
 * for when a tile is missing. The two corner-for-map methods share a zoom-to-scale step and read
 * screen points back through the projection.
 */
package com.raldelio.ondagocommon.map.projection;

import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.OSMUtils;

public class OSMProjectionProxy implements ProjectionProxy {

    private final MapProjectionImpl projectionImpl;

    private final Location mapTopLeftCorner;

    private final Location mapBottomRightCorner;

    private final Size mapSize;

    private final OSMTile topLeftTile;

    private final OSMTile bottomRightTile;

    /**
     * Zoom level used for the corner tiles, for tiling locations in isInsideMapBounds, and as the
     * reference for the scale in the corner-for-map methods.
     */
    private final int baseZoom;

    public OSMProjectionProxy(MapProjectionImpl projectionImpl,
                              Location mapTopLeftCorner, Location mapBottomRightCorner, int worldBaseZoom, Size mapSize) {
        this.projectionImpl = projectionImpl;
        this.mapTopLeftCorner = mapTopLeftCorner;
        this.mapBottomRightCorner = mapBottomRightCorner;
        this.mapSize = mapSize;
        this.baseZoom = worldBaseZoom;

        // The corner is nudged 0.00001 degrees south and east, into the map, so that a corner
        // lying on a tile edge is assigned to the tile on the map side of that edge.
        if (mapTopLeftCorner != null) {
            this.topLeftTile = OSMUtils.fromLocation(new Location(mapTopLeftCorner.getLatitude() - 0.00001,
                    mapTopLeftCorner.getLongitude() + 0.00001), baseZoom);
        } else {
            this.topLeftTile = null;
        }
        if (mapBottomRightCorner != null) {
            // Nudged north and west, into the map, for the same reason as the top-left corner.
            this.bottomRightTile = OSMUtils.fromLocation(new Location(mapBottomRightCorner.getLatitude() + 0.00001,
                    mapBottomRightCorner.getLongitude() - 0.00001), baseZoom);
        } else {
            this.bottomRightTile = null;
        }
    }

    @Override
    public Location toWorldLocation(Location mapLocation) {
        return mapLocation;
    }

    @Override
    public Location toWorldLocation(Point mainMapPoint) {
        return projectionImpl.pointToLocation(mainMapPoint);
    }


    @Override
    public Location toMapLocation(Location location) {
        return location;
    }

    @Override
    public boolean isInsideMapBounds(Location loc) {
        if (loc != null) {
            if (topLeftTile != null && bottomRightTile != null) {
                // we check using tiles
                OSMTile tile = OSMUtils.fromLocation(loc, baseZoom);
                // Tile x grows eastward and y grows southward, so the top-left tile holds the
                // smallest indices, and the range is inclusive. With corner tiles (540, 367) and
                // (545, 372), a location in tile (546, 370) is outside and one in (545, 372) is
                // inside.
                if (tile.getX() < topLeftTile.getX() || tile.getX() > bottomRightTile.getX()
                    || tile.getY() < topLeftTile.getY() || tile.getY() > bottomRightTile.getY()) {
                    return false;
                }
                return true;
            } else {
                // if no tiles, check against the corner locations
                if (loc != null && mapTopLeftCorner != null && mapBottomRightCorner != null) {
                    return GPSUtils.isWithinBounds(loc, mapTopLeftCorner, mapBottomRightCorner);
                }
            }
        }
        return false;
    }

    @Override
    public double rotationFromNorthAtLocation(Location worldLocation) {
        return projectionImpl.rotationFromNorthAtLocation(worldLocation);
    }

    @Override
    public Location getWorldTopLeftCornerForMap(Location mapCenterWorldLocation,
                                                double mapZoom, Size mapSize) {
        // The scale is 2 raised to the zoom difference from one below the base zoom. With base
        // zoom 15 the reference is 14, so mapZoom 16 gives scale 4. An 800x600 size then shrinks
        // to 200x150, and the returned location is that of screen point (100, 75).
        double diff = mapZoom - (((int) toWorldZoom(baseZoom)) - 1);
        double scale = 1;
        if (diff > 0) {
            scale = Math.pow(2, diff);
        } else if (diff < 0 ){
            scale = 1 / Math.pow(2, Math.abs(diff));
        }
        Size zoomedMapSize = new Size((float) (mapSize.width / scale), (float) (mapSize.height / scale));
        return toWorldLocation(new Point(zoomedMapSize.width / 2, zoomedMapSize.height / 2f));
    }

    @Override
    public Location getWorldBottomRightCornerForMap(Location mapCenterWorldLocation,
                                                    double mapZoom, Size mapSize) {
        double diff = mapZoom - (((int) toWorldZoom(baseZoom)) - 1);
        double scale = 1;
        if (diff > 0) {
            scale = Math.pow(2, diff);
        } else if (diff < 0 ){
            scale = 1 / Math.pow(2, Math.abs(diff));
        }
        Size zoomedMapSize = new Size((float) (mapSize.width / scale), (float) (mapSize.height / scale));
        // The far corner sits half the zoomed size in from the stored map size, not from the size
        // argument. In the 800x600 example with an equal stored size, that is point (700, 525).
        if (this.mapSize != null) {
            return toWorldLocation(new Point(this.mapSize.width - zoomedMapSize.width / 2,
                    this.mapSize.height - zoomedMapSize.height / 2.0));
        }
        return null;
    }

    @Override
    public boolean canIndexByTile() {
        // Map tiles are world tiles here, so elements can be indexed by tile directly.
        return true;
    }

    @Override
    public MapProjectionImpl getProjectionImpl() {
        return projectionImpl;
    }

    @Override
    public Location getMapTopLeftCornerWorldLocation() {
        // World location of the screen point at the map's top-left pixel.
        return toWorldLocation(new Point(0d, 0d));
    }

    @Override
    public Location getMapBottomRightCornerWorldLocation() {
        // Needs the stored map size to know where the bottom-right pixel is.
        if (mapSize != null) {
            return toWorldLocation(new Point(mapSize.getWidth(), mapSize.getHeight()));
        }
        return null;
    }

    @Override
    public OSMTile toWorldOSMTile(OSMTile tile) {
        // no transformation here: world tiles are same as map tiles
        return tile;
    }

    @Override
    public OSMTile toMapOSMTile(OSMTile tile) {
        // no transformation here: world tiles are same as map tiles
        return tile;
    }

    @Override
    public float toMapZoom(float worldZoom) {
        // no transformation here: world zoom is same as map zoom
        return worldZoom;
    }

    @Override
    public float toWorldZoom(float mapZoom) {
        // no transformation here: world zoom is same as map zoom
        return mapZoom;
    }
}
