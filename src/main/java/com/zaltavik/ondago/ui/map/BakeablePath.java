package com.zaltavik.ondago.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Size;
import com.zaltavik.ondago.utils.GraphicsUtils;

import java.util.HashMap;

/**
 * stores a path and its baked image(s).
 * Baking helps to draw an object a lot faster. When an object is baked, it computes
 * and stores in memory a bitmap that can be used to draw it.
 */
public class BakeablePath {

    /**
     * Tiles are 256 px squares in the scaled path's pixel space, not in screen space.
     */
    public static final int TILE_WIDTH = 256;
    public static final int TILE_HEIGHT = 256;

    /* this size is used to enlarge a bit the baked rectangle so if the visible rectangle is slightly different */
    /* to avoid rebaking the object */
    public static final int VISIBLE_RECT_BUFFER = 1;

    //some states of this object, when nothing is baked yet (pathHeight/Width are 0 in that case
    private Path unscaledPath; //raw path

    //the following properties are valid only when the object is baked. They are used to know
    //is a given visible rectangle falls in this (bakedRect) and if we can reuse the baked
    //image for the new Canvas
    private Path scaledPath; //path scaled up/down to match baking zoom level
    private int scaledPathWidth;
    private int scaledPathHeight;
    private Rect bakedRect; //area on the map that was baked
    /**
     * -1 means nothing has been baked yet, so the first bake always passes mustResetBakedTiles.
     */
    private float bakedZoomScale = -1;
    private Color bakedStrokeColor;
    private Color bakedFillColor;
    private int bakedStrokeWidth;

    private Object bakeLock = new Object();
    /**
     * The key is tileY * tilesPerRow + tileX, where tilesPerRow = ceil(scaledPathWidth / 256).
     * Keys are only meaningful for the current scaledPathWidth.
     */
    private HashMap<Integer, Bitmap> bakedTiles = new HashMap<Integer, Bitmap>();

    private PointF bakedTranslationOffset; //the translation to apply to the unscaled path to create the scaled one

    public BakeablePath(Path unscaledPath) {
        this.unscaledPath = unscaledPath;

        // A null path becomes an empty path, so later copies and transforms always have a path to
        // work on.
        if (unscaledPath == null) {
            this.unscaledPath = new Path();
        }
    }

    public Path getUnscaledPath() {
        return unscaledPath;
    }

    public Path getScaledPath() {
        return scaledPath;
    }

    public float getBakedZoomScale() {
        return bakedZoomScale;
    }

    public Rect getBakedRect() {
        return bakedRect;
    }

    /**
     * returns the (x,y) tile coord for an absolute pixel coord
     */
    private int leftInTileUnit(int left) {
        // Floors, then clamps at 0, so negative pixels map to tile 0. For example, 300 -> 1 and
        // -10 -> 0.
        return Math.max((int) Math.floor(left / (double) TILE_WIDTH), 0);
    }

    private int topInTileUnit(int top) {
        return Math.max((int) Math.floor(top / (double) TILE_HEIGHT), 0);
    }

    private int rightInTileUnit(int right) {
        // Ceiling gives the exclusive end tile: 512 -> 2, 513 -> 3.
        return (int) Math.ceil(right / (double) TILE_WIDTH);
    }

    private int bottomInTileUnit(int bottom) {
        return (int) Math.ceil(bottom / (double) TILE_HEIGHT);
    }

    /**
     * get a tile at given (x,y) grid coord. Returns null if a tile at this coord can not be found
     */
    public Bitmap getTile(int displayedTilesGridX, int displayedTilesGridY) {
        // compute the grid coord for the underlying tile system
        int tilesGridX = leftInTileUnit(displayedTilesGridX);
        int tilesGridY = topInTileUnit(displayedTilesGridY);
        // The arguments are pixel coordinates in baked space. The row width must match
        // horizontalNbTilesPath in bakeTiles. For example, width 600 gives 3 tiles per row, so
        // tile (1,2) has index 7.
        int index = tilesGridY * rightInTileUnit(scaledPathWidth) + tilesGridX;

        return bakedTiles.get(index);
    }

    /**
     * compute bounds of this path when it is scaled to given factor and moved to be positive.
     *
     * @param strockeWidth a width for the stroke to add around the object
     * @param scaleFactor how much bigger the drawing area must be
     */
    public RectF computeBounds(int strockeWidth, float scaleFactor) {
        RectF bounds = new RectF();

        // translatePath also overwrites bakedTranslationOffset, so this call changes what
        // getBakedTranslationOffset returns.
        Path scaledPath = unscaledPath != null ? translatePath(scalePath(new Path(unscaledPath), scaleFactor), strockeWidth) : null;

        if (scaledPath != null)
            scaledPath.computeBounds(bounds, true);

        return bounds;
    }

    /**
     * returns the last translation offset applied to this path upon baking. It's the translation to apply to a drawn path
     * so it aligns with it is baked into.
     */
    public Point getBakedTranslationOffset() {
        if (bakedTranslationOffset == null) {
            return new Point(0, 0);
        }

        // Floors each component, e.g. 3.5 -> 3.
        return new Point((int) Math.floor(bakedTranslationOffset.x), (int) Math.floor(bakedTranslationOffset.y));
    }

    public void bake(float zoomScale, Rect visibleLatLngRect, Color strokeColor, Color fillColor, int strokeWidth) {
        synchronized (bakeLock) {
            //compute the scaled path and discard tiles if it needs to be recreated
            if (mustResetBakedTiles(zoomScale, strokeColor, fillColor, strokeWidth)) {
                purgeBakedTiles();

                // Scales first, then translates, so the offset is in scaled pixels and includes
                // half the stroke width.
                scaledPath = translatePath(scalePath(unscaledPath, zoomScale), strokeWidth);
                RectF scaledPathBounds = new RectF();
                scaledPath.computeBounds(scaledPathBounds, true);
                scaledPathWidth = Math.round(scaledPathBounds.width());
                scaledPathHeight = Math.round(scaledPathBounds.height());

                bakedZoomScale = zoomScale;
                bakedStrokeColor = strokeColor;
                bakedFillColor = fillColor;
                bakedStrokeWidth = strokeWidth;
            }

            //compute the baked rectangle for new visibleLatLngRect and compute necessary new tiles
            bakedRect = computeBakedRect(visibleLatLngRect, scaledPathWidth, scaledPathHeight);
            bakeTiles(scaledPath, scaledPathWidth, bakedRect, bakedFillColor, bakedStrokeColor, bakedStrokeWidth);
        }
    }

    /**
     * check if given rect is already baked or not
     */
    public boolean isRectBaked(Rect latlngRect, float zoomScale) {
        synchronized (bakeLock) {
            float scaleFactor = getScaleFactor(zoomScale);
            Rect scaledRect = getScaledRect(latlngRect, zoomScale);
            Size scaledTileSize = getScaledTileSize(zoomScale);
            int scaledTileWidth = (int) scaledTileSize.getWidth();
            int scaledTileHeight = (int) scaledTileSize.getHeight();

            // look up every tile covering the rect
            for (int x = scaledRect.left; x < scaledRect.right; x += scaledTileWidth) {
                for (int y = scaledRect.top; y < scaledRect.bottom; y += scaledTileHeight) {
                    // Converts the current-zoom position back to baked pixels before looking up the
                    // tile.
                    Bitmap bitmap = getTile(Math.round(x / scaleFactor), Math.round(y / scaleFactor));

                    if (bitmap == null) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public Rect drawOnto(Canvas canvas, float zoomScale, Rect latlngRect) {
        synchronized (bakeLock) {
            if (canvas == null) {
                return new Rect();
            }

            // compute the scale factor to apply for displaying tiles onto canvas
            float scaleFactor = getScaleFactor(zoomScale);

            // compute the scaled rect on the map canvas
            Rect scaledRect = getScaledRect(latlngRect, zoomScale);

            // compute the scaled tile size on the map canvas
            Size scaledTileSize = getScaledTileSize(zoomScale);
            int scaledTileWidth = (int) scaledTileSize.getWidth();
            int scaledTileHeight = (int) scaledTileSize.getHeight();

            // Sentinels. If they are untouched, no tile was drawn and an empty rect is returned.
            int drawnBorderLeft = Integer.MAX_VALUE;
            int drawnBorderRight = Integer.MIN_VALUE;
            int drawnBorderTop = Integer.MAX_VALUE;
            int drawnBorderBottom = Integer.MIN_VALUE;

            // draw bitmap tiles
            for (int x = scaledRect.left; x < scaledRect.right; x += scaledTileWidth) {
                for (int y = scaledRect.top; y < scaledRect.bottom; y += scaledTileHeight) {
                    /**
                     * iterate over the tile grid to find the correct tile and draw it based on its upper left position on the canvas
                     */
                    int tileGridX = Math.round(x / scaleFactor);
                    int tileGridY = Math.round(y / scaleFactor);
                    Bitmap bitmap = getTile(tileGridX, tileGridY);

                    //draw a tile onto canvas at correct location
                    if (bitmap != null) {
                        int srcLeftInTile = leftInTileUnit(tileGridX);
                        int srcTopInTile = topInTileUnit(tileGridY);
                        // The tile origin at the current zoom, e.g. tile 2 at factor 0.5 -> 2 *
                        // 256 * 0.5 = 256.
                        int srcLeft = Math.round(srcLeftInTile * TILE_WIDTH * scaleFactor);
                        int srcTop = Math.round(srcTopInTile * TILE_HEIGHT * scaleFactor);
                        int bitmapWidth = Math.round(bitmap.getWidth() * scaleFactor);
                        int bitmapHeight = Math.round(bitmap.getHeight() * scaleFactor);
                        Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Rect canvasRect = new Rect(srcLeft, srcTop, srcLeft + bitmapWidth, srcTop + bitmapHeight);
                        canvas.drawBitmap(bitmap, bitmapRect, canvasRect, null);

                        drawnBorderLeft = Math.min(drawnBorderLeft, canvasRect.left);
                        drawnBorderRight = Math.max(drawnBorderRight, canvasRect.right);
                        drawnBorderTop = Math.min(drawnBorderTop, canvasRect.top);
                        drawnBorderBottom = Math.max(drawnBorderBottom, canvasRect.bottom);
                    }
                }
            }

            if (drawnBorderLeft == Integer.MAX_VALUE) {
                return new Rect();
            }

            return new Rect(drawnBorderLeft, drawnBorderTop, drawnBorderRight, drawnBorderBottom);
        }
    }

    private float getScaleFactor(float zoomScale) {
        // Ratio of the current zoom to the baked zoom, e.g. baked 2 and now 4 -> 2.0. Before any
        // bake it is |zoomScale|.
        return Math.abs(zoomScale / bakedZoomScale);
    }

    private Rect getScaledRect(Rect latlngRect, float zoomScale) {
        float scaleFactor = getScaleFactor(zoomScale);
        Size scaledTileSize = getScaledTileSize(zoomScale);
        int scaledTileWidth = (int) scaledTileSize.getWidth();
        int scaledTileHeight = (int) scaledTileSize.getHeight();
        // compute correct tile grid position
        int left = scaledTileWidth * leftInTileUnit(Math.round(latlngRect.left / scaleFactor));
        int top = scaledTileHeight * topInTileUnit(Math.round(latlngRect.top / scaleFactor));
        int right = scaledTileWidth * rightInTileUnit(Math.round(latlngRect.right / scaleFactor));
        int bottom = scaledTileHeight * bottomInTileUnit(Math.round(latlngRect.bottom / scaleFactor));
        return new Rect(left, top, right, bottom);
    }

    private Size getScaledTileSize(float zoomScale) {
        float scaleFactor = getScaleFactor(zoomScale);
        float scaledTileWidthFloat = TILE_WIDTH * scaleFactor;
        float scaledTileHeightFloat = TILE_HEIGHT * scaleFactor;
        int scaledTileWidth = Math.round(scaledTileWidthFloat);
        int scaledTileHeight = Math.round(scaledTileHeightFloat);
        return new Size(scaledTileWidth, scaledTileHeight);
    }

    private boolean mustResetBakedTiles(float zoomScale, Color strokeColor, Color fillColor, int strockeWidth) {
        // Exact float comparison, so any zoom change, however small, forces a full rebake.
        return bakedZoomScale != zoomScale || !isColorEquals(strokeColor, bakedStrokeColor) || !isColorEquals(fillColor, bakedFillColor)
                || strockeWidth != bakedStrokeWidth;
    }

    private boolean isColorEquals(Color newColor, Color previousColor) {
        // Two nulls count as equal; null versus non-null counts as different.
        return newColor == null && previousColor == null
                || newColor != null && previousColor != null && newColor.equals(previousColor);
    }

    /**
     * returns a scaled path by scaleFactor
     */
    private Path scalePath(Path path, float scaleFactor) {
        Path scaledPath = new Path(path);

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleFactor, scaleFactor);
        scaledPath.transform(scaleMatrix);

        return scaledPath;
    }

    private PointF computeTranslationOffset(Path path, int strockeWidth) {
        if (path == null) {
            return new PointF(0, 0);
        }

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        // Half the stroke width lies outside the geometry. A negative bound is floored so the
        // shift is in whole pixels: left -10.3 with stroke 4 -> 2 + 11 = 13.
        double translateX = strockeWidth / 2.0f;
        double translateY = strockeWidth / 2.0f;

        if (bounds.left < 0) {
            translateX += Math.abs(Math.floor(bounds.left));
        }

        if (bounds.top < 0) {
            translateY += Math.abs(Math.floor(bounds.top));
        }

        return new PointF((float) translateX, (float) translateY);
    }

    /**
     * returns a translated path so it is located above (0,0)
     */
    private Path translatePath(Path path, int strockeWidth) {
        Path translatedPath = new Path(path);
        // Side effect: this is the offset later reported by getBakedTranslationOffset.
        bakedTranslationOffset = computeTranslationOffset(path, strockeWidth);

        Matrix translateMatrix = new Matrix();
        translateMatrix.setTranslate(bakedTranslationOffset.x, bakedTranslationOffset.y);
        translatedPath.transform(translateMatrix);

        return translatedPath;
    }

    /**
     * compute the rectangle that we must be able to support by baking
     */
    private Rect computeBakedRect(Rect initialRectangle, int pathWidth, int pathHeight) {
        // Grows the rect by one tile on each side. Left and top are clamped at 0, right and bottom
        // at the path size. For example, right 300 -> tile 2 + 1 = 3 -> 768 px, clamped to a width
        // of 600.
        int left = Math.max(leftInTileUnit(initialRectangle.left) - VISIBLE_RECT_BUFFER, 0);
        int top = Math.max(topInTileUnit(initialRectangle.top) - VISIBLE_RECT_BUFFER, 0);
        int right = rightInTileUnit(initialRectangle.right) + VISIBLE_RECT_BUFFER;
        int bottom = bottomInTileUnit(initialRectangle.bottom) + VISIBLE_RECT_BUFFER;
        int rightInPixels = right * TILE_WIDTH;
        rightInPixels = rightInPixels <= pathWidth ? rightInPixels : pathWidth;
        int bottomInPixels = bottom * TILE_HEIGHT;
        bottomInPixels = bottomInPixels <= pathHeight ? bottomInPixels : pathHeight;

        return new Rect(left * TILE_WIDTH, top * TILE_HEIGHT, rightInPixels, bottomInPixels);
    }

    private void purgeBakedTiles() {
        for (Bitmap bitmap : bakedTiles.values()) {
            // Recycled bitmaps cannot be drawn again, so no other reference to them may be kept.
            bitmap.recycle();
        }

        bakedTiles.clear();
    }

    /**
     * Bake tiles necessary to get a good visualization of the scaled path in the correct fill and stroke color
     *
     * @param scaledPath the path to use for baking
     * @param fillColor the color used to fill the path
     * @param strokeColor the color used to stroke the path
     */
    private void bakeTiles(Path scaledPath, int pathWidth, Rect bakedRect, Color fillColor, Color strokeColor, int strokeWidth) {
        int leftStart = leftInTileUnit(bakedRect.left);
        int topStart = topInTileUnit(bakedRect.top);
        // The ceiling counts a partial tile at the edge as a whole tile.
        int horizontalNbTiles = (int) Math.ceil(bakedRect.width() / (double) TILE_WIDTH);
        int verticalNbTiles = (int) Math.ceil(bakedRect.height() / (double) TILE_HEIGHT);
        int horizontalNbTilesPath = (int) Math.ceil(pathWidth / (double) TILE_WIDTH);

        for (int left = leftStart; left < leftStart + horizontalNbTiles; left++) {
            for (int top = topStart; top < topStart + verticalNbTiles; top++) {
                int index = top * horizontalNbTilesPath + left;

                // Only missing tiles are rendered; existing ones are reused.
                if (bakedTiles.get(index) == null) {
                    Bitmap bitmap = createTile(scaledPath, left, top, fillColor, strokeColor, strokeWidth);
                    bakedTiles.put(index, bitmap);
                }
            }
        }
    }

    private Bitmap createTile(Path scaledPath, int left, int top, Color fillColor, Color strokeColor, int strokeWidth) {
        Bitmap bitmap = Bitmap.createBitmap(TILE_WIDTH, TILE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path tilePath = new Path(scaledPath);

        Matrix translateMatrix = new Matrix();
        // Moves the path so this tile's top-left corner becomes the bitmap origin.
        translateMatrix.setTranslate(-(left * TILE_WIDTH), -(top * TILE_HEIGHT));
        tilePath.transform(translateMatrix);

        // The fill pass uses FILL_AND_STROKE only if the stroke equals the fill. A separate
        // stroke pass runs when the stroke is set and differs from the fill.
        boolean shouldDrawStroke = strokeColor != null && !strokeColor.equals(fillColor);

        if (fillColor != null) {
            Paint.Style paintStyle = fillColor.equals(strokeColor) ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL;
            Paint fillPaint = createPaint(paintStyle, fillColor, strokeWidth);
            canvas.drawPath(tilePath, fillPaint);
        }

        if (shouldDrawStroke) {
            Paint strokePaint = createPaint(Paint.Style.STROKE, strokeColor, strokeWidth);
            canvas.drawPath(tilePath, strokePaint);
        }

        return bitmap;
    }

    private Paint createPaint(Paint.Style style, Color color, int strockeWidth) {
        Paint paint = new Paint();
        paint.setStyle(style);
        paint.setColor(GraphicsUtils.toIntColor(color));

        // Stroke width and round joins are set only for styles that stroke.
        if (style == Paint.Style.STROKE || style == Paint.Style.FILL_AND_STROKE) {
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strockeWidth);
        }

        return paint;
    }
}
