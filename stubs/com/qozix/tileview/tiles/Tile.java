// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// one tile of a detail level: its column and row, its size in pixels at the level's scale, and its bitmap
// once decoded.
package com.qozix.tileview.tiles;

import android.graphics.Bitmap;

import com.qozix.tileview.detail.DetailLevel;

public class Tile {

    private final int column;
    private final int row;
    private final int width;
    private final int height;
    private final DetailLevel detailLevel;
    private volatile Bitmap bitmap;

    public Tile(int column, int row, int width, int height, DetailLevel detailLevel) {
        this.column = column;
        this.row = row;
        this.width = width;
        this.height = height;
        this.detailLevel = detailLevel;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public DetailLevel getDetailLevel() {
        return detailLevel;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Left edge in pixels at the detail level's scale. */
    public int getLeft() {
        return column * detailLevel.getTileWidth();
    }

    /** Top edge in pixels at the detail level's scale. */
    public int getTop() {
        return row * detailLevel.getTileHeight();
    }
}
