/*
 * Indexes map elements by OSM tile over zoom levels 0 to maxZoom, so that a tile query returns the
 * elements that may be drawn in that tile. add works out the tile range covered by an element's
 * bounding box at each allowed zoom and puts one shared TileObject into each of those tiles'
 * lists. Elements with no bounds, or covering too many tiles, go to largeObjects instead, and
 * every get result adds them. get looks up the exact tile first and, if it finds nothing, falls
 * back to the tile at a lower zoom that holds the tile's center. Results are then filtered by each
 * element's own zoom range.
 */
package com.raldelio.ondagocommon.map.util;

import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.OSMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OSMTileIndexer<TYPE extends MapElement> {
    
    /**
     * An element covering more tiles than this at one zoom is kept in largeObjects instead of in
     * per-tile lists.
     */
    private static final int MAX_NB_TILES_COVERED_BY_ONE_OBJECT = 100;
    /**
     * Upper bound on a tile's list; addToIndex trims the smallest entries once a list grows past
     * it.
     */
    private static final int MAX_OBJECTS_PER_TILE = 5000;
    private final Map<OSMTile, List<TileObject<TYPE>>> objectsByTile;
    private final int minZoom;
    private final int maxZoom;
    /**
     * Holds elements with no bounds or with too wide a footprint; get appends them to every result
     * that passes the zoom filter.
     */
    private List<TileObject<TYPE>> largeObjects;
    
    /**
     * Sorts ascending by area, so the smallest elements end up at index 0, where trimming removes
     * them first.
     */
    private Comparator<TileObject<TYPE>> sortBySizeComparator = new Comparator<TileObject<TYPE>>() {

        @Override
        public int compare(TileObject<TYPE> o1, TileObject<TYPE> o2) {
            return Double.compare(o1.getSize(), o2.getSize());
        }
    };
    
    public OSMTileIndexer(int maxZoom) {
        this.minZoom = 0;
        this.maxZoom = maxZoom;
        objectsByTile = new HashMap<OSMTile, List<TileObject<TYPE>>>();
        largeObjects = new ArrayList<TileObject<TYPE>>();
    }
    
    public void add(TYPE e) {
        Location topLeftBounds = e.getTopLeftBounds();
        Location bottomRightBounds = e.getBottomRightBounds();
        // These locals shadow the fields, which is why the indexer's own range is read through
        // this; a value of zero or below means no limit on that side.
        float minZoom = e.getMinZoom();
        float maxZoom = e.getMaxZoom();
        
        if (topLeftBounds == null || bottomRightBounds == null) {
            largeObjects.add(new TileObject<TYPE>(e));
            return;
        }
        
        // An element whose minZoom is above the indexer's maxZoom is indexed only at maxZoom. For
        // example, with maxZoom 16 and an element minZoom of 18, a get at zoom 18 misses, walks
        // down to 17 and then to 16, finds the element, and the zoom filter keeps it because 18 >=
        // 18.
        if (minZoom > this.maxZoom) {
            addToIndex(OSMUtils.fromLocation(topLeftBounds, this.maxZoom), 
                    OSMUtils.fromLocation(bottomRightBounds, this.maxZoom), 
                    this.maxZoom, e);
        } else {
            for (int zoom = this.minZoom; zoom <= this.maxZoom; zoom++) {
                // Skips zooms outside the element's range. For example, minZoom 5 with maxZoom 0
                // indexes zooms 5 through this.maxZoom.
                if ((minZoom > 0 && zoom < minZoom) || (maxZoom > 0 && zoom > maxZoom)) {
                    continue;
                }
                
                // In OSM tile numbering x grows eastward and y southward, so the top-left corner
                // gives the lowest x and y of the range.
                OSMTile topLeftTile = OSMUtils.fromLocation(topLeftBounds, zoom);
                OSMTile bottomRightTile = OSMUtils.fromLocation(bottomRightBounds, zoom);
                
                // This counts inclusive spans, as addToIndex covers. For example, x 10..12 and
                // y 5..6 gives 3*2=6 tiles, and a single column of 5 rows gives 5.
                int nbTilesCovered = (bottomRightTile.getX() - topLeftTile.getX() + 1) *
                        (bottomRightTile.getY() - topLeftTile.getY() + 1);
                if (nbTilesCovered > MAX_NB_TILES_COVERED_BY_ONE_OBJECT) {
                    // This can run once per qualifying zoom, so the element is added to
                    // largeObjects only if it is not already held there.
                    TileObject<TYPE> large = new TileObject<TYPE>(e);
                    if (!largeObjects.contains(large)) {
                        largeObjects.add(large);
                    }
                } else {
                    addToIndex(topLeftTile, bottomRightTile, zoom, e);
                }
            }
        }
    }
    
    private void addToIndex(OSMTile topLeftTile, OSMTile bottomRightTile, int zoom, TYPE e) {
        // A single TileObject is shared by every tile this element covers at this zoom.
        TileObject<TYPE> to = new TileObject<TYPE>(e);
        for (int tileX = topLeftTile.getX(); tileX <= bottomRightTile.getX(); tileX++) {
            for (int tileY = topLeftTile.getY(); tileY <= bottomRightTile.getY(); tileY++) {
                OSMTile tile = new OSMTile(tileX, tileY, zoom);
                
                List<TileObject<TYPE>> tileObjects = objectsByTile.get(tile);
                if (tileObjects == null) {
                    tileObjects = new ArrayList<TileObject<TYPE>>();
                    objectsByTile.put(tile, tileObjects);
                }
                
                // The check runs before the add, so a list can hold one entry over the cap.
                // Trimming removes batches of 100 of the smallest entries: 5001 entries drop to
                // 4901, and then the new entry makes 4902.
                if(tileObjects.size() > MAX_OBJECTS_PER_TILE) {
                	// sort them so we know we delete only smaller objects
                	Collections.sort(tileObjects, sortBySizeComparator);
	                // if too many objects, remove them
	                while(tileObjects.size() > MAX_OBJECTS_PER_TILE) {
	                	for (int i = 0; i < MAX_NB_TILES_COVERED_BY_ONE_OBJECT; i++) {
	                		tileObjects.remove(0);	
	                	}
	                }
                }
                
                tileObjects.add(to);
            }
        }
    }
    
    public void remove(TYPE e) {
        // Equality needs the same element and the same computed area, so an entry is only matched
        // if the element's bounds give the same size as when it was added.
        TileObject<TYPE> to = new TileObject<TYPE>(e);
        
        // Scans every indexed tile, because the index keeps no record of which tiles an element
        // was placed in.
        Iterator<OSMTile> it = objectsByTile.keySet().iterator();
        while (it.hasNext()) {
            List<TileObject<TYPE>> tileObjects = objectsByTile.get(it.next());
            if (tileObjects != null && tileObjects.contains(to)) {
                // List.remove drops only the first equal entry here; largeObjects drops every one.
                tileObjects.remove(to);
            }
        }
        
        largeObjects.removeAll(Collections.singletonList(to));
    }
    
    public void removeAll() {
    	objectsByTile.clear();
    	largeObjects.clear();
    }
    
    /**
     * Returns the elements for one tile: entries indexed at that exact tile, or matches taken from
     * a lower-zoom ancestor tile, plus large objects, all filtered by zoom.
     */
    public List<TYPE> get(int tileX, int tileY, int zoom) {
        OSMTile tile = new OSMTile(tileX, tileY, zoom);
        List<TileObject<TYPE>> tileObjects = objectsByTile.get(tile);

        int searchZoom = zoom - 1;
        // have to find the objects contained by tiles from smaller zooms. 
        while ((tileObjects == null || tileObjects.size() == 0)
                && searchZoom >= 0) {
            OSMTile biggerTile = getContainingTileAtSmallerZoom(tileX, tileY, zoom, searchZoom);
            tileObjects = objectsByTile.get(biggerTile);
            // Inside the indexer's zoom range, one missing ancestor ends the search. Above maxZoom
            // the search keeps walking down, because such tiles were never indexed directly.
            if (tileObjects == null) {
                if (zoom >= minZoom && zoom <= maxZoom) {
                    searchZoom = -1;
                } else {
                    searchZoom--;
                }
            } else {
                // Tile bounds come from this tile's corner and the corner of the next tile
                // diagonally.
                Location tileTopLeft = OSMUtils.toLocation(tileX, tileY, zoom);
                Location tileBottomRight = OSMUtils.toLocation(tileX + 1, tileY + 1, zoom);

                /* creates a new list that will be iterated, cause new elements 
                 * could be added later to tileObjects and it will avoid 
                 * some ConcurrentModificationException */
                List<TileObject<TYPE>> tileObjectsCopy = new ArrayList<TileObject<TYPE>>(tileObjects);
                
                List<TileObject<TYPE>> res = new ArrayList<TileObject<TYPE>>();
                for (TileObject<TYPE> to : tileObjectsCopy) {
                    if (to == null || to.getObject() == null) {
                        continue;
                    }
                    TYPE e = to.getObject();

                    // An element whose anchor location lies in the tile is kept at once; its zoom
                    // range is checked later, at the final filter.
                    if (GPSUtils.isWithinBounds(e.getLocation(), tileTopLeft, tileBottomRight)) {
                        res.add(to);
                        continue;
                    }

                    Location topLeftBounds = e.getTopLeftBounds();
                    Location bottomRightBounds = e.getBottomRightBounds();
                    // Elements without bounds cannot be tested for overlap, so only their zoom
                    // range decides whether they are kept.
                    if (topLeftBounds == null || bottomRightBounds == null) {
                        if ((zoom >= e.getMinZoom() || e.getMinZoom() <= 0) && (zoom <= e.getMaxZoom() || e.getMaxZoom() <= 0)) {
                            res.add(to);
                        }
                        continue;
                    }

                    if (GPSUtils.intersects(topLeftBounds, bottomRightBounds, tileTopLeft, tileBottomRight)) {
                        if ((zoom >= e.getMinZoom() || e.getMinZoom() <= 0) && (zoom <= e.getMaxZoom() || e.getMaxZoom() <= 0)) {
                            res.add(to);
                        }
                        continue;
                    }
                }

                if (largeObjects != null) {
                    res.addAll(largeObjects);
                }
                
                // This second pass also unwraps TileObjects into elements.
                return filterObjectByZoom(res, zoom);
            }
        }
        
        // Reached when neither the tile nor an ancestor tile has a list, so only large objects can
        // match.
        if (tileObjects == null) {
            return new ArrayList<TYPE>(filterObjectByZoom(largeObjects, zoom));
        }
        
        // Entries from the exact tile are not checked against its bounds, because they were
        // indexed for this very tile.
        ArrayList<TYPE> result = new ArrayList<TYPE>(filterObjectByZoom(tileObjects, zoom));
        List<TYPE> filterObjectByZoom = filterObjectByZoom(largeObjects, zoom);
        result.addAll(filterObjectByZoom);
        
        return result;
    }
    
    /**
     * The tile's center lies strictly inside it, so it maps to exactly one ancestor tile, whereas
     * a corner could fall on an edge shared with a neighbouring tile.
     */
    private OSMTile getContainingTileAtSmallerZoom(int tileX, int tileY,
            int currentZoom, int targetZoom) {
        Location tileTopLeft = OSMUtils.toLocation(tileX, tileY, currentZoom);
        Location tileBottomRight = OSMUtils.toLocation(tileX + 1, tileY + 1, currentZoom);
        
        // Top latitude exceeds bottom latitude, so this is the midpoint going up from the bottom
        // edge.
        double centerTileLatitude = tileBottomRight.getLatitude() + (tileTopLeft.getLatitude() - tileBottomRight.getLatitude()) / 2.0d;
        double centerTileLongitude = tileTopLeft.getLongitude() + (tileBottomRight.getLongitude() - tileTopLeft.getLongitude()) / 2.0d;
        
        return OSMUtils.fromLocation(new Location(centerTileLatitude, centerTileLongitude), targetZoom);
    }
    
    private List<TYPE> filterObjectByZoom(List<TileObject<TYPE>> tileObjects, int zoom) {
        List<TYPE> res = new ArrayList<TYPE>();
        if (tileObjects != null) {
            // here, make a copy of the list to avoid 
            // ConcurrentModificationException
            List<TileObject<TYPE>> tileObjectsCopy = new ArrayList<TileObject<TYPE>>(tileObjects);
            
            for (TileObject<TYPE> to : tileObjectsCopy) {
                if (to == null || to.getObject() == null) {
                    continue;
                }
                TYPE e = to.getObject();
                
                // A bound of zero or below is treated as open. For example, minZoom 0 and maxZoom
                // 12 at zoom 14 passes the first test but fails the second, so the element is left
                // out.
                if (zoom >= e.getMinZoom() || e.getMinZoom() <= 0) {
                    if (zoom <= e.getMaxZoom() || e.getMaxZoom() <= 0) {
                        res.add(e);
                    }
                }
            }
        }
        return res;
    }
    
    /**
     * Wraps an element together with its bounding-box area, which is used to sort entries for
     * trimming and also takes part in equality.
     */
    private static class TileObject<TYPE extends MapElement> {
        
        private final TYPE element;
        private final double size;
        
        public TileObject(TYPE element) {
            this.element = element;
            Location topLeft = element.getTopLeftBounds();
            Location bottomRight = element.getBottomRightBounds();
            if (topLeft == null || bottomRight == null) {
                // Elements without bounds get size 1, so their size stays constant across calls
                // and equality still works for them.
                size = 1;
            } else {
                // Width and height are in degrees, so size is an area in square degrees, not a
                // surface area.
                double width = bottomRight.getLongitude() - topLeft.getLongitude();
                double height = topLeft.getLatitude() - bottomRight.getLatitude();
                size = width * height;
            }
        }

        public TYPE getObject() {
            return element;
        }
        
        public double getSize() {
            return size;
        }

        /**
         * Combines the same two fields that equals compares, so entries that are equal hash alike
         * in lists and sets.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((element == null) ? 0 : element.hashCode());
            long temp;
            temp = Double.doubleToLongBits(size);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TileObject other = (TileObject) obj;
            if (element == null) {
                if (other.element != null)
                    return false;
            } else if (!element.equals(other.element))
                return false;
            if (Double.doubleToLongBits(size) != Double.doubleToLongBits(other.size))
                return false;
            return true;
        }
    }
}
