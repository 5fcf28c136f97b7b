/*
 * Buckets views into square tiles of TILE_SIZE pixels, so the views overlapping a rectangle can be
 * found by visiting only the tiles it covers. Two maps are kept in step: viewsByPoints maps tile
 * coordinates to the views in that tile, and viewTilesByViews maps each view reference to the same
 * tile lists, so updateView can remove a view's old placement before adding the new one. Views are
 * held weakly, and cleared references are pruned from tile lists when getViewsInRect comes across
 * them.
 */
package com.zaltavik.ondago.activity.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MapTileViewContentSorter {

    /**
     * Tile edge in pixels. As a float it makes the coordinate divisions fractional before floor
     * and ceil.
     */
    private final static float TILE_SIZE = 256;

    /**
     * Its values are the very list objects stored in viewsByPoints, so removing a reference from
     * them edits the tiles directly. WeakReference compares by identity, so keys match only when
     * the same reference object is reused.
     */
    private HashMap<WeakReference<View>, List<List<WeakReference<View>>>> viewTilesByViews = new HashMap<>();
    /**
     * Point compares by x and y, so a freshly built Point finds an existing tile.
     */
    private HashMap<Point, List<WeakReference<View>>> viewsByPoints = new HashMap<>();

    /**
     * A view that spans several of the covered tiles is added once per tile, so the result can
     * hold duplicates.
     */
    public List<View> getViewsInRect(Rect rect) {
        ArrayList<View> result = new ArrayList<>();

        int startTileX = (int)Math.floor(rect.left / TILE_SIZE);
        int startTileY = (int)Math.floor(rect.top / TILE_SIZE);
        // Tile ranges are inclusive at both ends. For example, left 100 and right 300 give tiles 0
        // through ceil(1.17) = 2, and a rect ending exactly at 256 still includes tile 1.
        int endTileX = (int)Math.ceil(rect.right / TILE_SIZE);
        int endTileY = (int)Math.ceil(rect.bottom / TILE_SIZE);

        for (int x = startTileX; x <= endTileX; x++) {
            for (int y = startTileY; y <= endTileY; y++) {
                Point tile = new Point(x, y);
                List<WeakReference<View>> viewsAtTile = viewsByPoints.get(tile);
                if (viewsAtTile != null) {
                    Iterator<WeakReference<View>> iterator = viewsAtTile.iterator();
                    while (iterator.hasNext()) {
                        View view = iterator.next().get();
                        if (view != null) {
                            result.add(view);
                        } else {
                            // Removing through the iterator drops cleared references without a
                            // ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Re-indexes the view at its current position and size, so it must be called again after the
     * view moves or resizes.
     */
    public void updateView(View view) {
        WeakReference<View> weakViewRef = new WeakReference<>(view);
        // Because of identity equality, the existing reference has to be found by scanning.
        // Otherwise the lookups and removals below would miss the old entries.
        for (WeakReference<View> existingRef : viewTilesByViews.keySet()) {
            if (existingRef.get() == view) {
                weakViewRef = existingRef;
                break;
            }
        }
        // remove the view from previous tiles
        List<List<WeakReference<View>>> previousTiles = viewTilesByViews.get(weakViewRef);
        if (previousTiles != null) {
            for (List<WeakReference<View>> tile : previousTiles) {
                // remove(Object) takes out one occurrence of this exact reference.
                tile.remove(weakViewRef);
            }
        }
        viewTilesByViews.remove(weakViewRef);

        // Add the view to new tiles
        int startTileX = (int)Math.floor(view.getX() / TILE_SIZE);
        int startTileY = (int)Math.floor(view.getY() / TILE_SIZE);
        // For example, x 300 and width 100 give tiles floor(1.17) = 1 through ceil(1.56) = 2.
        int endTileX = (int)Math.ceil((view.getX() + view.getWidth()) / TILE_SIZE);
        int endTileY = (int)Math.ceil((view.getY() + view.getHeight()) / TILE_SIZE);

        for (int x = startTileX; x <= endTileX; x++) {
            for (int y = startTileY; y <= endTileY; y++) {
                Point tile = new Point(x, y);
                // Add the view to the tile
                List<WeakReference<View>> viewsAtTile = viewsByPoints.get(tile);
                if (viewsAtTile == null) {
                    viewsAtTile = new ArrayList<>();
                    viewsByPoints.put(tile, viewsAtTile);
                }
                viewsAtTile.add(weakViewRef);

                // Make sure this view has a tile mapping
                List<List<WeakReference<View>>> viewTiles = viewTilesByViews.get(weakViewRef);
                if (viewTiles == null) {
                    viewTiles = new ArrayList<>();
                    viewTilesByViews.put(weakViewRef, viewTiles);
                }
                // Records each tile list the view was added to, so the next updateView can take it
                // out again.
                viewTiles.add(viewsAtTile);
            }
        }
    }

}
