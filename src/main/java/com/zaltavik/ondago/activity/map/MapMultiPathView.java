/*
 * Draws a set of MapPathView paths into an off-screen bitmap on a pool thread, and draw() paints
 * that bitmap. addMapPathView queues views, and each background render first moves the queue into
 * an OcclusionCullingManager. The render then queries that manager with the visible rectangle
 * converted to map scale and draws the sorted results into a new bitmap, which replaces the shared
 * unit under backBufferLock. While the view is attached, a Handler checks every 500 ms whether the
 * buffer is stale and schedules a render, at once for immediate invalidations or otherwise after
 * 1000 ms without changes. draw() scales the last bitmap to the current scale, so a zoom shows a
 * stretched image until the next render lands.
 */
package com.zaltavik.ondago.activity.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.ui.control.map.OcclusionCullingManager;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;
import com.raldelio.tundra.utils.ObjectUtils;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.ui.map.MapPathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class is responsible to display selected MapPathView
 * It keeps a back-buffer representation of the map to improve rendering performance.
 * The setDrawingRect() method is useful for the UI layer to tell the view that it may refresh the back-buffer
 * early and increase perceived performance when waiting for the back-buffer to render.
 *
 * the view uses 2 different threads
 *
 */
public class MapMultiPathView extends View implements OcclusionCullingManager.OcclusionCullingDelegate, MapPathView.MapPathViewListener {

    static final private String TAG = "MapMultiPathView";

    /**
     * Quiet period in milliseconds that a non-immediate invalidation must wait, counted from the
     * latest invalidateBackBuffer call, before a render is scheduled.
     */
    static final private long USER_INTERACTION_THRESHOLD = 1000;
    /**
     * Milliseconds between two runs of renderBackBufferRunnable on the handler's thread.
     */
    static final private int RENDER_BACK_BUFFER_CHECK_DELAY = 500;

    /**
     * We use a handler to periodically check on the main thread whether the back buffer needs re-rendering
     */
    private Handler renderHandler;
    /**
     * Runs on the thread that created renderHandler, in the attach callback, and reposts itself
     * each time, so the check repeats until the view is detached.
     */
    private Runnable renderBackBufferRunnable = new Runnable() {
        @Override
        public void run() {
            // All three flags must agree, so at most one background render is started at a time
            // and none starts while paused.
            if (!backBufferRenderingPaused && backBufferInvalidated && !backBufferRenderingInProgress) {
                // be careful, the render back-buffer is an expensive operation
                // don't do that synchronously or often
                long time = System.currentTimeMillis();
                long elapsedTime = time - lastUserInteractionTimestamp;
                // Example: a setScale at t=0 sets the timestamp to 0, and checks at 500 ms skip
                // it; the check at 1000 ms or later renders. A setDrawingRect renders at the next
                // check regardless.
                if (backBufferInvalidationImmediate || elapsedTime >= USER_INTERACTION_THRESHOLD) {
                    scheduleRenderBackBuffer();
                    backBufferInvalidationImmediate = false;
                    // Resetting the timestamp here makes a later non-immediate invalidation that
                    // does not refresh it wait the full quiet period again.
                    lastUserInteractionTimestamp = time;
                }
            }
            renderHandler.postDelayed(this, RENDER_BACK_BUFFER_CHECK_DELAY);
        }
    };

    /**
     * Set by invalidateBackBuffer and cleared by the background job once a render completes.
     */
    private boolean backBufferInvalidated;
    private boolean backBufferInvalidationImmediate;
    private boolean backBufferRenderingInProgress;
    /**
     * Toggled only by pauseBackBufferRendering and resumeBackBufferRendering; while true the
     * periodic check schedules nothing, though draw() still paints the last bitmap.
     */
    private boolean backBufferRenderingPaused;

    private long lastUserInteractionTimestamp = 0;
    /**
     * Next z order handed to views whose map object gives none; starts at 0 and grows by one per
     * such view.
     */
    private int latestZOrder = 0;


    /**
     * Screen zoom factor; positions in map coordinates are multiplied by it, and it stays 0 until
     * setScale is called.
     */
    private float scale;
    /**
     * Visible area in screen-scale coordinates; no render is scheduled while it is null.
     */
    private Rect visibleRect;

    /**
     * contains all the map object views that need to be processed before being
     * fed to the occlusion manager
     */
    private List<MapPathView> mapPathViewsToProcess;
    private OcclusionCullingManager occlusionManager;


    /**
     * contains the currently cached and shared back buffer unit.
     */
    private BackBufferUnit backBufferUnit;
    /**
     * Guards swapping backBufferUnit and marking a unit as used.
     */
    private final Object backBufferLock = new Object();

    public MapMultiPathView(Context context) {
        super(context);
        occlusionManager = new OcclusionCullingManager(this);
        occlusionManager.pause();
        // Synchronized because addMapPathView and removeMapPathView touch the queue from the
        // caller's thread while the pool thread drains it.
        mapPathViewsToProcess = Collections.synchronizedList(new ArrayList<MapPathView>());

        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // A Handler built without a Looper binds to the current thread's looper, here the
                // thread that attaches the view.
                renderHandler = new Handler();
                renderHandler.post(renderBackBufferRunnable);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stops the periodic checks so a detached view schedules no further background
                // renders.
                renderHandler.removeCallbacks(renderBackBufferRunnable);
                renderHandler = null;
            }
        });
    }

    /**
     * Every call refreshes the timestamp, so a burst of non-immediate invalidations keeps pushing
     * the render back until 1000 ms pass without one.
     */
    private void invalidateBackBuffer(boolean immediately) {
        lastUserInteractionTimestamp = System.currentTimeMillis();
        backBufferInvalidated = true;
        if (immediately) {
            backBufferInvalidationImmediate = true;
        }
    }

    private void scheduleRenderBackBuffer() {
        if (visibleRect != null) {
            // be careful, this method can be called from the UI thread
            // we need to capture the values when the job is started
            // because the visible rectangle might change while the job is being processed.
            final Rect currentRect = new Rect(visibleRect.left, visibleRect.top, visibleRect.right, visibleRect.bottom);
            final float currentScale = scale;
            backBufferRenderingInProgress = true;
            // run the task in a background thread
            // this way we will not block the UI
           AsyncUtils.runAsyncInPool(new Runnable() {
                @Override
                public void run() {

                    try {

                    processMapPathViews();
                    // Both the rect and the scale were captured when the job was scheduled.
                    renderBackBuffer(currentRect, currentScale);
                    backBufferInvalidated = false;
                    // postInvalidate is the View call usable off the UI thread; it requests a
                    // redraw so draw() picks up the new bitmap.
                    postInvalidate();

                    } finally {
                    // Cleared in finally so a failing render still lets the periodic check
                    // schedule the next one.
                    backBufferRenderingInProgress = false;
                    }

                }
            });
        }
    }

    /**
     * Builds a bitmap the size of the captured rectangle, draws every visible path into it, then
     * publishes it as the shared unit. The previous bitmap is recycled only when drawBackBuffer is
     * not currently painting it.
     */
    private void renderBackBuffer(Rect backBufferRect, float backBufferScale) {
        if (backBufferRect == null) {
            return;
        }

        Bitmap backBuffer = Bitmap.createBitmap(backBufferRect.width(), backBufferRect.height(), Bitmap.Config.ARGB_8888);
        Canvas backBufferCanvas = new Canvas(backBuffer);

        // The visible rectangle uses the screen scale, so we need to scale to account for the context scale
        Rect occlusionCullingRect = scaleRect(backBufferRect, backBufferScale, 1);
        List<OcclusionCullingManager.OcclusionCullingObject> visibleObjects =
                occlusionManager.objectsInRect(new com.raldelio.ondagocommon.model.Rect(occlusionCullingRect.top, occlusionCullingRect.right, occlusionCullingRect.bottom, occlusionCullingRect.left));
        // Later entries are drawn over earlier ones, so the sort order is the paint order.
        visibleObjects = sortObjectsByZOrder(visibleObjects);


        for (OcclusionCullingManager.OcclusionCullingObject occlusionCullingObject : visibleObjects) {

                MapPathView mapPathView = (MapPathView) occlusionCullingObject;
                renderPathToBackBuffer(mapPathView, backBufferCanvas, backBufferRect.left, backBufferRect.top, backBufferScale);

        }

        BackBufferUnit newBackBufferUnit = new BackBufferUnit();
        newBackBufferUnit.backBuffer = backBuffer;
        newBackBufferUnit.backBufferRect = backBufferRect;
        newBackBufferUnit.backBufferScale = backBufferScale;

        BackBufferUnit oldBackBufferUnit;
        boolean oldBackBufferInUse;
        // The swap and the read of the used flag happen under one lock, so drawBackBuffer either
        // holds the old unit already, with used set, or will only see the new one.
        synchronized (backBufferLock) {
            oldBackBufferUnit = backBufferUnit;
            backBufferUnit = newBackBufferUnit;
            oldBackBufferInUse = oldBackBufferUnit != null && oldBackBufferUnit.used;
        }
        if (oldBackBufferUnit != null && !oldBackBufferInUse) {
            // recycle old one
            if (oldBackBufferUnit.backBuffer != null && !oldBackBufferUnit.backBuffer.isRecycled()) {
                oldBackBufferUnit.backBuffer.recycle();
                oldBackBufferUnit.backBuffer = null;
            }
        }

    }

    /**
     * left and top are the bitmap's origin in screen-scale coordinates; subtracting them places
     * the path relative to the bitmap corner.
     */
    private void renderPathToBackBuffer(MapPathView mapPathView, Canvas backBufferCanvas, int left, int top, float backBufferScale) {
        MapObject mapObject = mapPathView.getMapObject();
        if (mapObject == null || mapObject.isHidden()) {
            return;
        }

        if(mapObject.getOrigin() != null) {
            // Example: origin x 40 at scale 2.5 gives 100, and with left 60 the path starts at x
            // 40 in the bitmap.
            int x = (int)Math.floor(mapObject.getOrigin().getX() * backBufferScale) - left;
            int y = (int)Math.floor(mapObject.getOrigin().getY() * backBufferScale) - top;

            Path preparedPath = mapPathView.getPreparedPath();

            // if there is no path, prepare the path
            if(preparedPath == null) {
                mapPathView.preparePath();
                preparedPath = mapPathView.getPreparedPath();
            }

            mapPathView.setZoomScale(backBufferScale);

            if (preparedPath != null) {

                // The transform works on a copy so the view's cached prepared path stays in map
                // units for later renders.
                preparedPath = new Path(preparedPath);

                Matrix matrix = new Matrix();
                // The path is scaled first and then moved, so the translation is in pixels and is
                // not scaled a second time.
                matrix.setScale(backBufferScale, backBufferScale);
                matrix.postTranslate(x, y);
                preparedPath.transform(matrix);

                mapPathView.preparePaint();

                Paint fillPaint = mapPathView.getPreparedFillPaint();
                if (fillPaint != null) {
                    // Fill is drawn before stroke so the outline stays visible over the fill.
                    backBufferCanvas.drawPath(preparedPath, fillPaint);
                }

                Paint strokePaint = mapPathView.getPreparedStrokePaint();
                if (strokePaint != null) {
                    backBufferCanvas.drawPath(preparedPath, strokePaint);
                }
            }
        }

    }

    /**
     * Marks the unit as used for the duration of the draw so a render finishing meanwhile does not
     * recycle its bitmap.
     */
    private void drawBackBuffer(Canvas canvas) {
        BackBufferUnit sharedBackBuffer;
        synchronized (backBufferLock) {
            sharedBackBuffer = backBufferUnit;
            if (sharedBackBuffer != null) {
                // lock the unit
                sharedBackBuffer.used = true;
            }
        }
        if (sharedBackBuffer != null) {
            // draw the back buffer to the UI buffer
            Rect destinationRect = scaleRect(sharedBackBuffer.backBufferRect, sharedBackBuffer.backBufferScale, scale);

            if (sharedBackBuffer.backBuffer != null && !sharedBackBuffer.backBuffer.isRecycled()) {
                Rect bitmapSrcRect = new Rect(0, 0, sharedBackBuffer.backBuffer.getWidth(), sharedBackBuffer.backBuffer.getHeight());
                canvas.drawBitmap(sharedBackBuffer.backBuffer, bitmapSrcRect, destinationRect, null);
            }
            // unlock the unit
            synchronized (backBufferLock) {
                sharedBackBuffer.used = false;
            }
        }
    }


    /**
     * sets the current scale factor when zomming the map
     *
     * @param _scale
     */
    public void setScale(float _scale) {
        // An unchanged scale triggers no invalidation.
        if (scale != _scale) {
            scale = _scale;
            // Non-immediate, so during a continuous zoom the render waits for 1000 ms without
            // scale changes.
            invalidateBackBuffer(false);
        }
    }

    public void setDrawingRect(Rect _visibleRect) {
        if (!ObjectUtils.areValuesEqual(_visibleRect, visibleRect)) {
            visibleRect = _visibleRect;
            // Immediate, so a new visible area is rendered at the next 500 ms check without the
            // quiet period.
            invalidateBackBuffer(true);
        }
    }

    public void pauseBackBufferRendering() {
        backBufferRenderingPaused = true;
    }

    public void resumeBackBufferRendering() {
        backBufferRenderingPaused = false;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Any redraw request, from this class or elsewhere, also marks the back buffer stale.
        invalidateBackBuffer(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The bitmap is painted after the view's own drawing, so it appears on top of it.
        drawBackBuffer(canvas);
    }

    public void addMapPathView(MapPathView mapPathView) {
        // Integer.MIN_VALUE from the map object counts as no z order; such views get sequential
        // values instead, for example 0 and 1 for the first two.
        if (mapPathView.getMapObject() != null && mapPathView.getMapObject().getZOrder() > Integer.MIN_VALUE) {
            mapPathView.setZOrder(mapPathView.getMapObject().getZOrder());
        } else {
            mapPathView.setZOrder(latestZOrder);
            latestZOrder++;
        }
        // The view is only queued here; it reaches the occlusion manager, and so rendering and
        // getMapPathViewsInRect, at the next background render.
        mapPathViewsToProcess.add(mapPathView);
        mapPathView.setListener(this);
        invalidateBackBuffer(false);
    }

    public void removeMapPathView(MapPathView mapPathView) {
        // Dropped from the queue if not processed yet, else from the occlusion manager.
        mapPathViewsToProcess.remove(mapPathView);
        occlusionManager.removeObject(mapPathView);
        // Immediate so the removed path disappears at the next check instead of after the quiet
        // period.
        invalidateBackBuffer(true);
    }

    /**
     * Expects rect in screen-scale coordinates and scale already set to a nonzero value; for
     * example left 200 at scale 2 queries from 100. Views still waiting in the queue are not
     * returned.
     */
    public List<MapPathView> getMapPathViewsInRect(com.raldelio.ondagocommon.model.Rect rect) {
        // The visible rectangle uses the screen scale, so we need to scale to account for the context scale
        double rectX = rect.getLeft() / scale;
        double rectY = rect.getTop() / scale;
        double rectRight = rect.getRight() / scale;
        double rectBottom = rect.getBottom() / scale;

        com.raldelio.ondagocommon.model.Rect rectangle = new com.raldelio.ondagocommon.model.Rect(rectY, rectRight, rectBottom, rectX);
        List<OcclusionCullingManager.OcclusionCullingObject> occlusionCullingObjects = occlusionManager.objectsInRect(rectangle);
        return UnsafeCastUtils.cast(occlusionCullingObjects);
    }

    /**
     * Moves queued views into the occlusion manager in insertion order; reports whether the queue
     * held anything.
     */
    private boolean processMapPathViews() {
        boolean processedSomeViews = !mapPathViewsToProcess.isEmpty();

        // drain the processing queue into the occlusion manager
        while (!mapPathViewsToProcess.isEmpty()) {
                MapPathView mapPathView = mapPathViewsToProcess.remove(0);
                occlusionManager.addObject(mapPathView);

        }

        return processedSomeViews;
    }

    /**
     * draws the mapPathView on the canvas
     *
     * @param mapPathView
     * @param canvas
     */
    public void renderPath(MapPathView mapPathView, Canvas canvas) {
        MapObject mapObject = mapPathView.getMapObject();
        if (mapObject.isHidden()) {
            return;
        }
        int x = (int) Math.round(mapObject.getOrigin().getX() * scale);
        int y = (int) Math.round(mapObject.getOrigin().getY() * scale);

        Path preparedPath = mapPathView.getPreparedPath();

        // if there is no path, prepare the path
        if(preparedPath == null) {
            mapPathView.preparePath();
            preparedPath = mapPathView.getPreparedPath();
        }

        mapPathView.setZoomScale(scale);

        if (preparedPath != null) {

            preparedPath = new Path(preparedPath);

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(x, y);
            preparedPath.transform(matrix);

            mapPathView.preparePaint();

            Paint fillPaint = mapPathView.getPreparedFillPaint();
            if (fillPaint != null) {
                canvas.drawPath(preparedPath, fillPaint);
            }

            Paint strokePaint = mapPathView.getPreparedStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(preparedPath, strokePaint);
            }
        }

    }

    /**
     * Returns a sorted copy, leaving the manager's list as it was. Selected views sort after
     * unselected ones and so are painted on top; within each group z order ascends. Objects that
     * are not MapPathView compare as equal.
     */
    private List<OcclusionCullingManager.OcclusionCullingObject> sortObjectsByZOrder(List<OcclusionCullingManager.OcclusionCullingObject> occlusionCullingObjects) {
        List<OcclusionCullingManager.OcclusionCullingObject> sortedObjects = new ArrayList<OcclusionCullingManager.OcclusionCullingObject>();
        sortedObjects.addAll(occlusionCullingObjects);
        Collections.sort(sortedObjects, new Comparator<OcclusionCullingManager.OcclusionCullingObject>() {
            public int compare(OcclusionCullingManager.OcclusionCullingObject o1, OcclusionCullingManager.OcclusionCullingObject o2) {
                if (o1 instanceof MapPathView && o2 instanceof MapPathView) {
                    if ((((MapPathView) o1).isSelected()) && !(((MapPathView) o2).isSelected())) {
                        return 1;
                    }
                    if (!(((MapPathView) o1).isSelected()) && (((MapPathView) o2).isSelected())) {
                        return -1;
                    }
                    return ((MapPathView) o1).getZOrder() - ((MapPathView) o2).getZOrder();
                }
                return 0;
            }
        });
        return sortedObjects;
    }


    /**
     * The factor is destinationScale divided by sourceScale; left and top are floored and right
     * and bottom ceiled, so the result covers every partial pixel. Example: right 301 with factor
     * 0.5 gives 151.
     */
    private Rect scaleRect(Rect rect, float sourceScale, float destinationScale) {
        double relativeScale = destinationScale / sourceScale;
        Rect resizedRect = new Rect();
        resizedRect.left = (int) Math.floor((double) rect.left * relativeScale);
        resizedRect.top = (int) Math.floor((double) rect.top * relativeScale);
        resizedRect.right = (int) Math.ceil((double) rect.right * relativeScale);
        resizedRect.bottom = (int) Math.ceil((double) rect.bottom * relativeScale);
        return resizedRect;
    }

    private String keyForTile(int x, int y, float zoom) {
        return x + "_" + y + "_" + zoom;
    }

    private float roundedScale(float _scale) {
        return (float) Math.ceil(_scale * 10f) / 10f;
    }


// MARK: MapPathViewListener implementation methods

    public void handleSelectedStateChanged(MapPathView mapPathView) {
        if (mapPathView.getMapObject() != null) {
            invalidateBackBuffer(true);
        }
    }

    public void handleVisibilityChanged(MapPathView mapPathView) {
        if (mapPathView.getMapObject() != null) {
            invalidateBackBuffer(true);
        }
    }

    public void handleStatusChanged(MapPathView mapPathView) {
        if (mapPathView.getMapObject() != null) {
            invalidateBackBuffer(true);
        }
    }

// MARK: OcclusionCullingDelegate methods

    @Override
    public void hideObjects(List<OcclusionCullingManager.OcclusionCullingObject> hiddenObjects) {
    }

    @Override
    public void showObjects(List<OcclusionCullingManager.OcclusionCullingObject> visibleObjects) {
    }

// MARK: Back buffer class

    private static class BackBufferUnit {
        /**
         * Bitmap drawn by drawBackBuffer, sized to backBufferRect; set to null once recycled.
         */
        private Bitmap backBuffer;
        private Rect backBufferRect;
        private float backBufferScale;
        /**
         * True only while drawBackBuffer is painting this unit; read and written under
         * backBufferLock.
         */
        private boolean used;
    }

}
