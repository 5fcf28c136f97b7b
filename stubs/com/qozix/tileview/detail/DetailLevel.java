// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// one level of detail: the scale its tiles are drawn for, the data identifying its tiles and the tile size.
package com.qozix.tileview.detail;

public class DetailLevel implements Comparable<DetailLevel> {

    private final float scale;
    private final Object data;
    private final int tileWidth;
    private final int tileHeight;

    public DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        this.scale = scale;
        this.data = data;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public float getScale() {
        return scale;
    }

    public Object getData() {
        return data;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public int compareTo(DetailLevel other) {
        return Float.compare(scale, other.scale);
    }
}
