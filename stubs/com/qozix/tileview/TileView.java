// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves: a pannable, zoomable
// view of a large image of setSize() pixels, drawn as tiles of the detail level that best fits the
// current scale (bitmaps from the BitmapProvider, decoded off the main thread), with a marker layer on
// top. Coordinates given to markers and scroll methods are unscaled pixels of the image.
package com.qozix.tileview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.geom.FloatMathHelper;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.graphics.BitmapRecycler;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows an image of setSize() pixels at a scale clamped to the limits, and with scale-to-fit also
 * no smaller than the scale that fills the view. Scroll, fling and animation pan it, and pinch and
 * double tap zoom it around the focus point. Each scroll, scale or layout change calls
 * requestRender, which picks a detail level, adds tiles for the visible grid plus viewportPadding
 * and drops the others. Four daemon threads fetch bitmaps from the BitmapProvider, which are set
 * on the main thread only while the tile is still current. Unlike the library, it extends
 * ViewGroup directly rather than ZoomPanLayout.
 */
public class TileView extends android.view.ViewGroup {

    private static final int DEFAULT_TILE_SIZE = 256;
    private static final int ANIMATION_DURATION = 400;

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final TileCanvasView tileCanvasView;
    private final MarkerLayout markerLayout;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TileView-decoder");
        thread.setDaemon(true);
        return thread;
    });

    private int baseWidth;
    private int baseHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private boolean shouldScaleToFit = true;
    private boolean shouldLoopScale = true;
    private boolean shouldRenderWhilePanning = false;
    private boolean shouldRecycleBitmaps = true;
    private BitmapRecycler bitmapRecycler;
    private BitmapProvider bitmapProvider;
    private int viewportPadding;

    private boolean renderSuppressed;
    private boolean panning;
    private boolean touching;
    private boolean scaling;
    private ValueAnimator animator;

    /** Tiles of the current detail level, keyed by "column:row". */
    private final Map<String, Tile> tiles = new HashMap<>();
    /** Tiles of the previous level, drawn below until the current level has its tiles. */
    private final List<Tile> previousTiles = new ArrayList<>();
    private final Map<Tile, Future<?>> pending = new HashMap<>();
    private DetailLevel currentDetailLevel;

    public TileView(Context context) {
        super(context);
        setClipChildren(false);
        setWillNotDraw(false);
        tileCanvasView = new TileCanvasView(context);
        addView(tileCanvasView);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    //******************************************************
    // Size, scale and scroll
    //******************************************************

    /** Sets the size of the whole image, in pixels at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        constrainScale();
        requestLayout();
        requestRender();
    }

    public float getScale() {
        return scale;
    }

    public void setScaleLimits(float minimum, float maximum) {
        minScale = minimum;
        maxScale = maximum;
        setScale(scale);
    }

    public void setShouldScaleToFit(boolean shouldScaleToFit) {
        this.shouldScaleToFit = shouldScaleToFit;
        setScale(scale);
    }

    public void setShouldLoopScale(boolean shouldLoopScale) {
        this.shouldLoopScale = shouldLoopScale;
    }

    public void setScale(float scale) {
        float newScale = getConstrainedScale(scale);
        if (newScale != this.scale) {
            float previousScale = this.scale;
            this.scale = newScale;
            markerLayout.setScale(newScale);
            requestLayout();
            constrainScrollToLimits();
            onScaleChanged(newScale, previousScale);
            invalidate();
        }
    }

    /** Called after each change of scale; updates the detail level and the tiles shown. */
    public void onScaleChanged(float scale, float previousScale) {
        requestRender();
    }

    private void setScaleFromPosition(float scale, int focusX, int focusY) {
        float previousScale = this.scale;
        int contentX = getScrollX() + focusX;
        int contentY = getScrollY() + focusY;
        setScale(scale);
        if (this.scale != previousScale) {
            float ratio = this.scale / previousScale;
            scrollTo((int) (contentX * ratio) - focusX, (int) (contentY * ratio) - focusY);
        }
    }

    private float getEffectiveMinScale() {
        if (shouldScaleToFit && baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            float fill = Math.max(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight);
            return Math.max(minScale, fill);
        }
        return minScale;
    }

    private float getConstrainedScale(float scale) {
        return Math.max(getEffectiveMinScale(), Math.min(maxScale, scale));
    }

    private void constrainScale() {
        setScale(scale);
    }

    private int getScaledWidth() {
        return FloatMathHelper.scale(baseWidth, scale);
    }

    private int getScaledHeight() {
        return FloatMathHelper.scale(baseHeight, scale);
    }

    private int getScrollLimitX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int getScrollLimitY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getScrollLimitX())), Math.max(0, Math.min(y, getScrollLimitY())));
    }

    private void constrainScrollToLimits() {
        scrollTo(getScrollX(), getScrollY());
    }

    /** Scrolls so the given unscaled point is at the top left corner. */
    public void scrollTo(double x, double y) {
        scrollTo(FloatMathHelper.scale((int) x, scale), FloatMathHelper.scale((int) y, scale));
    }

    /** Scrolls so the given unscaled point is at the centre. */
    public void scrollToAndCenter(double x, double y) {
        scrollTo(FloatMathHelper.scale((int) x, scale) - getWidth() / 2, FloatMathHelper.scale((int) y, scale) - getHeight() / 2);
    }

    /** Animates the scroll until the given unscaled point is at the centre. */
    public void slideToAndCenter(double x, double y) {
        animateTo(FloatMathHelper.scale((int) x, scale) - getWidth() / 2, FloatMathHelper.scale((int) y, scale) - getHeight() / 2, scale);
    }

    /** Animates to the given scale with the point (x, y), in pixels at that scale, at the centre. */
    public void slideToAndCenterWithScale(int x, int y, float scale) {
        animateTo(x - getWidth() / 2, y - getHeight() / 2, getConstrainedScale(scale));
    }

    private void animateTo(final int targetX, final int targetY, final float targetScale) {
        if (animator != null) {
            animator.cancel();
        }
        scroller.forceFinished(true);
        final int startX = getScrollX();
        final int startY = getScrollY();
        final float startScale = scale;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            setScale(startScale + (targetScale - startScale) * fraction);
            scrollTo(startX + (int) ((targetX - startX) * fraction), startY + (int) ((targetY - startY) * fraction));
        });
        animator.start();
    }

    /** Scrolls to a marker's point, or centres it. */
    public void moveToMarker(View view, boolean center) {
        if (markerLayout.indexOfChild(view) == -1) {
            throw new IllegalStateException("The view passed is not an existing marker");
        }
        MarkerLayout.LayoutParams layoutParams = (MarkerLayout.LayoutParams) view.getLayoutParams();
        int x = FloatMathHelper.scale(layoutParams.x, scale);
        int y = FloatMathHelper.scale(layoutParams.y, scale);
        if (center) {
            x -= getWidth() / 2;
            y -= getHeight() / 2;
        }
        scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        requestRender();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (panning && !touching && !scaling) {
            panning = false;
            requestRender();
        }
    }

    //******************************************************
    // Markers
    //******************************************************

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, (int) x, (int) y, anchorX, anchorY, 0, 0);
    }

    public View addMarker(View view, double x, double y, Float relativeAnchorX, Float relativeAnchorY,
                          float absoluteAnchorX, float absoluteAnchorY) {
        return markerLayout.addMarker(view, (int) x, (int) y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
    }

    public void moveMarker(View view, double x, double y) {
        markerLayout.moveMarker(view, (int) x, (int) y);
    }

    public void removeMarker(View view) {
        markerLayout.removeMarker(view);
    }

    //******************************************************
    // Tiles
    //******************************************************

    public void addDetailLevel(float detailScale, Object data) {
        addDetailLevel(detailScale, data, DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);
    }

    public void addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        detailLevels.add(new DetailLevel(detailScale, data, tileWidth, tileHeight));
        Collections.sort(detailLevels);
        requestRender();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        // Tiles from the previous provider are stale.
        cancelRender();
        clearTiles(tiles.values());
        tiles.clear();
        clearTiles(previousTiles);
        previousTiles.clear();
        requestRender();
    }

    public void setShouldRecycleBitmaps(boolean shouldRecycleBitmaps) {
        this.shouldRecycleBitmaps = shouldRecycleBitmaps;
    }

    public void setBitmapRecycler(BitmapRecycler bitmapRecycler) {
        this.bitmapRecycler = bitmapRecycler;
    }

    public void setShouldRenderWhilePanning(boolean shouldRenderWhilePanning) {
        this.shouldRenderWhilePanning = shouldRenderWhilePanning;
    }

    /** Extra pixels around the visible area whose tiles are rendered too. */
    public void setViewportPadding(int viewportPadding) {
        this.viewportPadding = viewportPadding;
        requestRender();
    }

    /** Stops starting new tile renders until resumeRender. */
    public void suppressRender() {
        renderSuppressed = true;
    }

    public void resumeRender() {
        renderSuppressed = false;
        requestRender();
    }

    /** Drops the tile renders not started yet. */
    public void cancelRender() {
        for (Future<?> future : pending.values()) {
            future.cancel(false);
        }
        pending.clear();
    }

    public void pause() {
        renderSuppressed = true;
        cancelRender();
    }

    public void resume() {
        renderSuppressed = false;
        requestRender();
    }

    /** The level whose scale is the smallest one not below the current scale, else the largest. */
    private DetailLevel getDetailLevelForScale() {
        if (detailLevels.isEmpty()) {
            return null;
        }
        for (DetailLevel detailLevel : detailLevels) {
            if (detailLevel.getScale() >= scale) {
                return detailLevel;
            }
        }
        return detailLevels.get(detailLevels.size() - 1);
    }

    private void requestRender() {
        if (renderSuppressed || bitmapProvider == null || getWidth() == 0 || getHeight() == 0
                || (panning && !shouldRenderWhilePanning)) {
            return;
        }
        DetailLevel detailLevel = getDetailLevelForScale();
        if (detailLevel == null) {
            return;
        }
        if (detailLevel != currentDetailLevel) {
            cancelRender();
            clearTiles(previousTiles);
            previousTiles.clear();
            for (Tile tile : tiles.values()) {
                if (tile.getBitmap() != null) {
                    previousTiles.add(tile);
                }
            }
            tiles.clear();
            currentDetailLevel = detailLevel;
        }
        // Visible area (plus padding) in pixels at the detail level's scale.
        float ratio = detailLevel.getScale() / scale;
        int left = (int) Math.floor((getScrollX() - viewportPadding) * ratio);
        int top = (int) Math.floor((getScrollY() - viewportPadding) * ratio);
        int right = (int) Math.ceil((getScrollX() + getWidth() + viewportPadding) * ratio);
        int bottom = (int) Math.ceil((getScrollY() + getHeight() + viewportPadding) * ratio);
        int tileWidth = detailLevel.getTileWidth();
        int tileHeight = detailLevel.getTileHeight();
        int columns = (int) Math.ceil(baseWidth * detailLevel.getScale() / tileWidth);
        int rows = (int) Math.ceil(baseHeight * detailLevel.getScale() / tileHeight);
        int firstColumn = Math.max(0, left / tileWidth);
        int lastColumn = Math.min(columns - 1, (right - 1) / tileWidth);
        int firstRow = Math.max(0, top / tileHeight);
        int lastRow = Math.min(rows - 1, (bottom - 1) / tileHeight);

        Set<String> visible = new HashSet<>();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                String key = column + ":" + row;
                visible.add(key);
                if (!tiles.containsKey(key)) {
                    Tile tile = new Tile(column, row, tileWidth, tileHeight, detailLevel);
                    tiles.put(key, tile);
                    decode(tile);
                }
            }
        }
        // Tiles that left the visible area are dropped.
        for (Iterator<Map.Entry<String, Tile>> iterator = tiles.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Tile> entry = iterator.next();
            if (!visible.contains(entry.getKey())) {
                Future<?> future = pending.remove(entry.getValue());
                if (future != null) {
                    future.cancel(false);
                }
                clearTile(entry.getValue());
                iterator.remove();
            }
        }
        tileCanvasView.invalidate();
    }

    private void decode(final Tile tile) {
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        Future<?> future = decoder.submit(() -> {
            final Bitmap bitmap = provider.getBitmap(tile, context);
            mainHandler.post(() -> {
                pending.remove(tile);
                // A tile dropped meanwhile keeps no bitmap.
                if (tiles.get(tile.getColumn() + ":" + tile.getRow()) == tile && tile.getDetailLevel() == currentDetailLevel) {
                    tile.setBitmap(bitmap);
                    onTileRendered();
                }
            });
        });
        pending.put(tile, future);
    }

    private void onTileRendered() {
        if (pending.isEmpty() && !previousTiles.isEmpty()) {
            clearTiles(previousTiles);
            previousTiles.clear();
        }
        tileCanvasView.invalidate();
    }

    private void clearTiles(Iterable<Tile> tilesToClear) {
        for (Tile tile : tilesToClear) {
            clearTile(tile);
        }
    }

    private void clearTile(Tile tile) {
        Bitmap bitmap = tile.getBitmap();
        tile.setBitmap(null);
        if (bitmap != null && shouldRecycleBitmaps && bitmapRecycler != null) {
            bitmapRecycler.recycleBitmap(bitmap);
        }
    }

    //******************************************************
    // Layout and touch
    //******************************************************

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getScaledWidth(), widthMeasureSpec);
        int height = resolveSize(getScaledHeight(), heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getScaledWidth();
        int height = getScaledHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, width, height);
            }
        }
        if (changed) {
            // The minimum scale to fill the view depends on its size.
            constrainScale();
            constrainScrollToLimits();
            requestRender();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRender();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (scroller.isFinished()) {
                panning = false;
                requestRender();
            }
        }
        return handled || super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            if (animator != null) {
                animator.cancel();
            }
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
            panning = true;
            scrollTo(getScrollX() + (int) distanceX, getScrollY() + (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent event, float velocityX, float velocityY) {
            panning = true;
            scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                    0, getScrollLimitX(), 0, getScrollLimitY());
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float destination = scale * 2;
            if (destination > maxScale && shouldLoopScale) {
                destination = getEffectiveMinScale();
            }
            setScaleFromPosition(getConstrainedScale(destination), (int) event.getX(), (int) event.getY());
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScaleFromPosition(scale * detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            requestRender();
        }
    }

    /** Draws the tiles of the previous and the current detail level, scaled to the current scale. */
    private class TileCanvasView extends View {

        private final Rect destination = new Rect();

        TileCanvasView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Tile tile : previousTiles) {
                drawTile(canvas, tile);
            }
            for (Tile tile : tiles.values()) {
                drawTile(canvas, tile);
            }
        }

        private void drawTile(Canvas canvas, Tile tile) {
            Bitmap bitmap = tile.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            float ratio = scale / tile.getDetailLevel().getScale();
            destination.set(
                    (int) (tile.getLeft() * ratio),
                    (int) (tile.getTop() * ratio),
                    (int) Math.ceil((tile.getLeft() + tile.getWidth()) * ratio),
                    (int) Math.ceil((tile.getTop() + tile.getHeight()) * ratio));
            canvas.drawBitmap(bitmap, null, destination, null);
        }
    }
}
