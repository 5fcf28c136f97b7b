/*
 * Holds the image content for one screen tile at a given zoom scale in either of two forms. The
 * first is bitmaps keyed by grid cell, as the direct OSM path stores at (0, 0). The second is
 * RenderUnits that each take a rectangle of a source tile at some zoom and place it on a rectangle
 * of this tile. The complete flag tells whether every needed piece was found, and it starts false.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Tile {
    /**
     * Returned by reference, so callers add to and sort this very list.
     */
    private ArrayList<RenderUnit> renderUnits = new ArrayList<>();

    private Point offset;
    private Point topLeftOffset;
    private boolean complete;

    private double zoomScale;
    private Map<Point, byte[]> bitmapData;

    public Tile(double zoomScale) {
        this.zoomScale = zoomScale;
        this.bitmapData = new HashMap<>();
    }

    public ArrayList<RenderUnit> getRenderUnits() {
        return renderUnits;
    }

    public void setRenderUnits(ArrayList<RenderUnit> renderUnits) {
        this.renderUnits = renderUnits;
    }

    public double getZoomScale() {
        return zoomScale;
    }

    /**
     * Looks up with a new Point, so a stored cell is found only if Point compares by value.
     */
    public byte[] getBitmapData(int x, int y) {
        return bitmapData.get(new Point(x, y));
    }

    public void setBitmapData(int x, int y, byte[] bitmapData) {
        this.bitmapData.put(new Point(x, y), bitmapData);
    }

    public Point getOffset() {
        return offset;
    }

    public void setOffset(Point offset) {
        this.offset = offset;
    }

    public int getNbBitmapData() {
        return bitmapData.size();
    }

    /**
     * Counts distinct x values among stored cells, so cells (0,0), (1,0) and (1,1) give 2 columns;
     * getNbRows does the same with y values.
     */
    public int getNbColumns() {
        HashSet<Double> columns = new HashSet<>();
        for (Point key : bitmapData.keySet()) {
            columns.add(key.getX());
        }
        return columns.size();
    }

    public int getNbRows() {
        HashSet<Double> columns = new HashSet<>();
        for (Point key : bitmapData.keySet()) {
            columns.add(key.getY());
        }
        return columns.size();
    }

    public Point getTopLeftOffset() {
        return topLeftOffset;
    }

    public void setTopLeftOffset(Point topLeftOffset) {
        this.topLeftOffset = topLeftOffset;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Pairs the bitmap of the source tile at tileCoordinates and sourceZoom with the rectangle
     * taken from it and the rectangle it covers in this tile.
     */
    public static class RenderUnit {
        private final Point tileCoordinates;
        private final int sourceZoom;
        private final Rect sourceRect;
        private final Rect destRect;
        private final byte[] bitmapData;

        public RenderUnit(Point tileCoordinates, int sourceZoom, Rect sourceRect, Rect destRect, byte[] bitmapData) {
            this.tileCoordinates = tileCoordinates;
            this.sourceZoom = sourceZoom;
            this.sourceRect = sourceRect;
            this.destRect = destRect;
            this.bitmapData = bitmapData;
        }

        public Point getTileCoordinates() {
            return tileCoordinates;
        }

        public int getSourceZoom() {
            return sourceZoom;
        }

        public Rect getSourceRect() {
            return sourceRect;
        }

        public Rect getDestRect() {
            return destRect;
        }

        public byte[] getBitmapData() {
            return bitmapData;
        }
    }
}
