/*
 * Lets a view receive the MapTileViewContentSorter that indexes views by tile.
 */
package com.zaltavik.ondago.activity.map;

public interface MapTileViewSortableView {
    void setContentSorter(MapTileViewContentSorter contentSorter);
}
