/*
 * Maps each 256-unit tile, keyed by its floored column and row, to the boundables whose bounds
 * touch it. Adding and removing walk every tile between the floored left/right and top/bottom
 * edges; a query walks the tiles under a rectangle, then keeps only distinct boundables whose
 * bounds truly intersect it. Removal recomputes tiles from the current bounds, so a boundable's
 * bounds must be unchanged between add and remove.
 */
package com.raldelio.ondagocommon.ui.boundable;

import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes boundables by square tiles of 256 units.
 */
public class BoundableTiler {

    /**
     * Keys are tile coordinates as Points, so lookups rely on Point comparing by value.
     */
    private Map<Point, List<Boundable>> boundablesByTiles = new HashMap<Point, List<Boundable>>();

    public void addBoundable(Boundable boundable)
    {
        if(boundable==null)
        {
            return;
        }
        // Tile index is floor(coord/256): left 300 and right 700 give columns 1 and 2; a left edge
        // of -10 gives column -1.
        double boundableLeftTilePos = Math.floor(boundable.getBounds().getLeft()/256.0);
        double boundableRightTilePos = Math.floor(boundable.getBounds().getRight()/256.0);
        double boundableTopTilePos = Math.floor(boundable.getBounds().getTop()/256.0);
        double boundableBottomTilePos = Math.floor(boundable.getBounds().getBottom()/256.0);
        for(double i=boundableLeftTilePos; i<=boundableRightTilePos; i++)
        {
            // Rows run from the top tile to the bottom tile, so bounds whose top exceeds bottom
            // cover no tile and are not indexed.
            for(double j=boundableTopTilePos; j<=boundableBottomTilePos; j++)
            {
                Point p = new Point(i, j);
                List<Boundable> boundablesInTile = boundablesByTiles.get(p);
                if(boundablesInTile==null)
                {
                    boundablesInTile = new ArrayList<Boundable>();
                    boundablesByTiles.put(p, boundablesInTile);
                }
                // Skips duplicates so adding the same boundable twice leaves one entry per tile.
                if(!boundablesInTile.contains(boundable)) {
                    boundablesInTile.add(boundable);
                }
            }
        }
    }

    public void removeBoundable(Boundable boundable)
    {
        if(boundable==null)
        {
            return;
        }
        double boundableLeftTilePos = Math.floor(boundable.getBounds().getLeft()/256.0);
        double boundableRightTilePos = Math.floor(boundable.getBounds().getRight()/256.0);
        double boundableTopTilePos = Math.floor(boundable.getBounds().getTop()/256.0);
        double boundableBottomTilePos = Math.floor(boundable.getBounds().getBottom()/256.0);
        for(double i=boundableLeftTilePos; i<=boundableRightTilePos; i++)
        {
            for(double j=boundableTopTilePos; j<=boundableBottomTilePos; j++)
            {
                Point p = new Point(i, j);
                List<Boundable> boundablesInTile = boundablesByTiles.get(p);
                if(boundablesInTile!=null)
                {
                    // Emptied lists stay in the map; later queries just find no entries there.
                    boundablesInTile.remove(boundable);
                }
            }
        }
    }

    public List<Boundable> getBoundables(Rect rect)
    {
        if(rect==null)
        {
            // A null rectangle yields an empty list rather than null.
            return new ArrayList<Boundable>();
        }
        List<Boundable> boundables = new ArrayList<Boundable>();
        double boundableLeftTilePos = Math.floor(rect.getLeft()/256.0);
        double boundableRightTilePos = Math.floor(rect.getRight()/256.0);
        double boundableTopTilePos = Math.floor(rect.getTop()/256.0);
        double boundableBottomTilePos = Math.floor(rect.getBottom()/256.0);
        for(double i=boundableLeftTilePos; i<=boundableRightTilePos; i++)
        {
            for(double j=boundableTopTilePos; j<=boundableBottomTilePos; j++)
            {
                Point p = new Point(i, j);
                List<Boundable> boundablesInTile = boundablesByTiles.get(p);
                if(boundablesInTile!=null)
                {
                    // Add to result
                    for(Boundable boundableInTile : boundablesInTile)
                    {
                        // A boundable spanning several tiles appears in each of their lists, so
                        // contains prevents repeats; the intersects test drops those sharing a
                        // tile without touching rect.
                        if(!boundables.contains(boundableInTile) && boundableInTile.getBounds().intersects(rect)) {
                            boundables.add(boundableInTile);
                        }
                    }
                }
            }
        }
        return boundables;
    }

}
