/*
 * Displays a tiled map and lays map widgets over it: point markers, paths and a user position
 * marker. It turns raw touches into drags, taps and long presses, and reports them to listeners in
 * unscaled map coordinates (scroll offset added, then divided by the current scale). Scroll and
 * scale changes add up deltas. Past a threshold, they push the zoom scale into child widgets and
 * refresh the visible rect of an occlusion culling manager on a background task. The manager then
 * calls showObjects and hideObjects, which apply visibility on the main thread. When
 * immediateRender is false, occludable point markers are queued in markersToAdd and attached only
 * when first shown or moved, while optimizable paths are drawn by one shared multi-path view
 * instead of being attached as children.
 */
package com.zaltavik.ondago.activity.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GestureDetectorCompat;

import com.raldelio.ondagocommon.application.map.MapWidget;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapTileDetail;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.ui.control.map.OcclusionCullingManager;
import com.raldelio.ondagocommon.ui.tile.Tile;
import com.raldelio.ondagocommon.ui.tile.TileProvider;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.ui.map.MapPathView;
import com.zaltavik.ondago.ui.map.MapPointView;
import com.zaltavik.ondago.ui.map.UserPositionView;
import com.zaltavik.ondago.ui.tileview.MapAsTilesBitmapDecoder;
import com.qozix.tileview.TileView;
import com.qozix.tileview.paths.CompositePathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The culling manager is built in a field initializer with this as its delegate, so its show and
 * hide decisions come back through showObjects and hideObjects below.
 */
public class MapTileView extends TileView implements OcclusionCullingManager.OcclusionCullingDelegate {

    /**
     * Pixels added on every side of the drawing rect before it is divided by the scale, so markers
     * just off screen are already shown; at scale 2 a drawing rect starting at left 0 and 1080
     * wide becomes unscaled left -50 and right 590.
     */
    private static final int VISIBLE_BUFFER_SIZE = 100;
    private static final int OCCLUSION_CULLING_HANDLER_EXECUTION_DELAY = 300;
    private static final int OCCLUSION_CULLING_HANDLER_LAST_UPDATE_TRESHOLD = 100;

    /**
     * Half the side, in pixels, of the square hit box around a touch; it also sets the 50 by 50
     * snapshot bitmap and the slop within which a finger lift still counts as a tap.
     */
    private static final int TOUCH_TOLERANCE = 25;

    /**
     * Added to every scrollTo and scrollToAndCenter target; no method here reassigns it, so
     * targets pass through at (0, 0).
     */
    private Point offset = new Point(0.0, 0.0);

    private OnScaleChangeListener onScaleChangeListener;
    /**
     * Set on ACTION_DOWN when a draggable widget lies under the finger and cleared on ACTION_UP
     * after the drop; while it is set, move events move this widget and are consumed.
     */
    private MapWidget draggedMapWidget;
    private OnMapWidgetTouchListener onMapWidgetTouchListener;

    private OnMapTouchListener onMapTouchListener;

    /**
     * Screen coordinates of the last ACTION_DOWN; move events compare against them, using a 5
     * pixel threshold, to decide the map is being scrolled.
     */
    private float touchEventDownX;
    private float touchEventDownY;

    /**
     * True by default; false defers occludable markers into markersToAdd and suppresses tile
     * rendering for the length of each touch.
     */
    private boolean immediateRender = true;

    /**
     * Remembered when added through the five-argument addMarker, then re-added after each point
     * marker so it stays on top.
     */
    private UserPositionView userPositionView = null;
    private boolean scrollChanged;
    /**
     * Absolute scroll distance summed per axis since the last visibility refresh; both reset
     * together once either reaches 25.
     */
    private int scrollLeftDelta;
    private int scrollTopDelta;
    private boolean scaleChanged;
    private float scaleDelta;
    /**
     * True between suppressRender and resumeRender; while set, adjustChildrenVisibility does
     * nothing and scrolls do not update the multi-path drawing rect.
     */
    private boolean renderingPaused;
    private Handler occlusionCullingHandler;
    private long lastChangeTimestamp;
    /**
     * Holds the latest return value of onMapScrolled; when true, the next ACTION_UP selects
     * nothing and only finishes a drag.
     */
    private boolean touchCancelled;
    /**
     * Hands the tile fetched in getTileSize from the background callback to the waiting caller,
     * keyed by a per-call UUID; only non-null tiles are stored, so completion is tracked
     * separately.
     */
    private ConcurrentHashMap<UUID, Tile> tilesByCallId = new ConcurrentHashMap<>();
    /**
     * Call ids whose tile fetch has finished, with or without a tile.
     */
    private ConcurrentHashMap<UUID, Boolean> completedCallIds = new ConcurrentHashMap<>();
    private OcclusionCullingManager occlusionManager = new OcclusionCullingManager(this);
    private HashMap<View, GoneViewEntry> goneViewEntriesByViews = new HashMap<>();
    /**
     * Deferred markers keyed by map object id, wrapped for synchronized access; queuing a second
     * marker with the same id replaces the first entry.
     */
    private Map<String, MarkerInfo> markersToAdd = Collections.synchronizedMap(new HashMap<String, MarkerInfo>());
    /**
     * Mirrors setScaleLimits; the starting values 0 and Double.MAX_VALUE let setScale accept any
     * positive scale until limits are set.
     */
    private double minScale;
    private double maxScale;
    /**
     * Long press state: the gesture detector sets longTouchDetected, the first following non-UP
     * event reports the long touch once and sets longTouchProcessed, and UP clears the detection.
     */
    private boolean longTouchProcessed;
    private boolean longTouchDetected;

    private MapTileViewContentSorter contentSorter = new MapTileViewContentSorter();

    /**
     * Screen-space box, not scroll-adjusted, around the down position; an UP outside it is not a
     * tap, and it is cleared to null after a tap has been handled.
     */
    private Rect lastTouchDownRect;

    /**
     * One child of the marker layout that draws every optimizable path; it is also hit-tested when
     * a tap searches for widgets.
     */
    private MapMultiPathView multiPathView;

    public MapTileView(Context context) {
        super(context);
        multiPathView = new MapMultiPathView(getContext());
        // Added before any marker, so as the first child of the marker layout it is drawn beneath
        // markers added later.
        getMarkerLayout().addView(multiPathView);
        setShouldLoopScale(false);
        // Used only to detect a long press; the flags it sets send later events down the
        // long-touch branch of the touch listener.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                longTouchDetected = true;
                longTouchProcessed = false;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent movementEvent) {
                // The detector only sees events while no long press is active, so after a long
                // press fires it gets nothing more until an UP resets the flag.
                if(!longTouchDetected) {
                    gestureDetector.onTouchEvent(movementEvent);
                    if (movementEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // Path back-buffer rendering stays paused for the whole gesture and is
                        // resumed on ACTION_UP.
                        multiPathView.pauseBackBufferRendering();
                        if(!immediateRender) {
                            suppressRender();
                        }
                        // Example: a down at screen (100, 200) gives the tap box (75, 175, 125,
                        // 225).
                        lastTouchDownRect = new Rect(Float.valueOf(movementEvent.getX() - TOUCH_TOLERANCE).intValue(), Float.valueOf(movementEvent.getY() - TOUCH_TOLERANCE).intValue(), Float.valueOf(movementEvent.getX() + TOUCH_TOLERANCE).intValue(), Float.valueOf(movementEvent.getY() + TOUCH_TOLERANCE).intValue());
                        Point movementPoint = new Point(getScrollX() + movementEvent.getX(), getScrollY() + movementEvent.getY());
                        // Adding the scroll offset puts the hit box in the same content pixel
                        // space as the children it is compared with, unlike the screen-space tap
                        // box above.
                        Rect touchRect = new Rect(Double.valueOf(movementPoint.x - TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.y - TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.x + TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.y + TOUCH_TOLERANCE).intValue());
                        List<MapWidget> mapWidgetsUnderTouch = getMapWidgetsUnderTouch((ViewGroup) view, touchRect);
                        if (mapWidgetsUnderTouch.size() > 0) {
                            // The first draggable widget in child order starts the drag; the
                            // listener must be set, since it is called without a null check.
                            for (MapWidget markerUnderTouch : mapWidgetsUnderTouch) {
                                if (markerUnderTouch.getMapObject() != null && markerUnderTouch.getMapObject().isDraggable()) {
                                    onMapWidgetTouchListener.onMapWidgetStartDragging(markerUnderTouch);
                                    draggedMapWidget = markerUnderTouch;
                                    break;
                                }
                            }
                        }
                        touchEventDownX = movementEvent.getX();
                        touchEventDownY = movementEvent.getY();
                    } else if (movementEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float movementXDelta = Math.abs(movementEvent.getX() - touchEventDownX);
                        float movementYDelta = Math.abs(movementEvent.getY() - touchEventDownY);
                        // Moving more than 5 pixels on either axis from the down point counts as a
                        // scroll; each such move overwrites touchCancelled with the listener's
                        // latest answer.
                        if ((movementXDelta > 5 || movementYDelta > 5) && onMapTouchListener != null) {
                            touchCancelled = onMapTouchListener.onMapScrolled();
                        }
                        // Only a dragged widget follows the finger; other move events go on to the map.
                        if (draggedMapWidget != null) {
                            Point movementPoint = new Point(getScrollX() + movementEvent.getX(), getScrollY() + movementEvent.getY());
                            // Example: scroll x 500, finger x 100, scale 2 gives unscaled x (500 +
                            // 100) / 2 = 300.
                            Point movementUnscaledPoint = new Point(movementPoint.x / getScale(), movementPoint.y / getScale());
                            moveMarker((View) draggedMapWidget, movementUnscaledPoint.x, movementUnscaledPoint.y);
                            onMapWidgetTouchListener.onMapWidgetDraggedTo(draggedMapWidget, movementUnscaledPoint);
                            // Return true to avoid motion events to be consumed by the map.
                            return true;
                        }
                    } else if (movementEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Rendering is resumed before the tap is resolved, so paths and tiles
                        // catch up even when the touch selects nothing.
                        multiPathView.resumeBackBufferRendering();
                        resumeRender();
                        // A cancelled touch selects nothing, but a dragged widget is still dropped.
                        // The down position is reset for the next gesture.
                        if (touchCancelled) {
                            touchCancelled = false;
                            touchEventDownX = 0;
                            touchEventDownY = 0;
                            if (draggedMapWidget != null) {
                                onMapWidgetTouchListener.onMapWidgetDropped(draggedMapWidget, new Point((getScrollX() + movementEvent.getX()) / getScale(), (getScrollY() + movementEvent.getY()) / getScale()));
                                draggedMapWidget = null;
                            }
                        } else {
                            Point movementPoint = new Point(getScrollX() + movementEvent.getX(), getScrollY() + movementEvent.getY());
                            // The same unscaled conversion as during a drag; every listener point
                            // on release uses it.
                            Point movementUnscaledPointFinal = new Point(movementPoint.x / getScale(), movementPoint.y / getScale());
                            if (draggedMapWidget != null) {
                                onMapWidgetTouchListener.onMapWidgetDropped(draggedMapWidget, movementUnscaledPointFinal);
                                draggedMapWidget = null;
                            } else {
                                // No recorded down box means this UP is not treated as a tap, and
                                // the event is left to the map.
                                if (lastTouchDownRect == null) {
                                    return false;
                                } else if (lastTouchDownRect.contains(Float.valueOf(movementEvent.getX()).intValue(), Float.valueOf(movementEvent.getY()).intValue())) {
                                    // The listener can veto widget selection, which turns the tap
                                    // into a plain map tap.
                                    if (onMapWidgetTouchListener.canSelectMapWidget()) {
                                        Rect touchRect = new Rect(Double.valueOf(movementPoint.x - TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.y - TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.x + TOUCH_TOLERANCE).intValue(), Double.valueOf(movementPoint.y + TOUCH_TOLERANCE).intValue());
                                        // This overload also returns non-hidden paths drawn by
                                        // multiPathView, not only attached child widgets.
                                        List<MapWidget> mapWidgetsUnderTouch = getMapWidgetsUnderTouch(touchRect);
                                        List<MapWidget> mapWidgetsWithTouch = new ArrayList<>();
                                        if (mapWidgetsUnderTouch.size() == 1) {
                                            Point translatedMovementPoint = new Point(movementPoint.x - ((View) mapWidgetsUnderTouch.get(0)).getX(), movementPoint.y - ((View) mapWidgetsUnderTouch.get(0)).getY());
                                            // A single candidate is kept if it is detached, like a
                                            // path drawn by multiPathView, or if an opaque pixel
                                            // of it lies within the snapshot around the touch.
                                            if (((View) mapWidgetsUnderTouch.get(0)).getParent() == null || getTouchDistanceFromCenter(((View) mapWidgetsUnderTouch.get(0)), translatedMovementPoint) < Integer.MAX_VALUE) {
                                                mapWidgetsWithTouch.add(mapWidgetsUnderTouch.get(0));
                                            }
                                        } else if (mapWidgetsUnderTouch.size() > 1) {
                                            int previouWinningDelta = Integer.MAX_VALUE;
                                            for (MapWidget mapWidget : mapWidgetsUnderTouch) {
                                                // A widget whose map object has a route is added and
                                                // ends the scan, keeping any earlier pixel-ranked
                                                // winners.
                                                if (mapWidget.getMapObject() != null && mapWidget.getMapObject().getRoute() != null) {
                                                    mapWidgetsWithTouch.add(mapWidget);
                                                    break;
                                                } else {
                                                    Point translatedMovementPoint = new Point(movementPoint.x - ((View) mapWidget).getX(), movementPoint.y - ((View) mapWidget).getY());
                                                    int touchDistanceFromCenter = getTouchDistanceFromCenter(((View) mapWidget), translatedMovementPoint);
                                                    if (touchDistanceFromCenter != Integer.MAX_VALUE) {
                                                        int delta = touchDistanceFromCenter - previouWinningDelta;
                                                        Log.i("MapTileView", "delta < winningDelta: " + touchDistanceFromCenter + " -- " + previouWinningDelta + " --- " + delta);
                                                        // Once a winner exists, every widget whose distance
                                                        // is at most 10 above the winner's, closer ones
                                                        // included, joins the list without lowering the
                                                        // winning distance; for distances 8, 15 and 30, the
                                                        // 8 wins, the 15 joins (delta 7) and the 30 is
                                                        // dropped (delta 22).
                                                        if (previouWinningDelta != Integer.MAX_VALUE && delta <= 10) {
                                                            mapWidgetsWithTouch.add(mapWidget);
                                                        } else if (touchDistanceFromCenter < previouWinningDelta) {
                                                            mapWidgetsWithTouch.clear();
                                                            mapWidgetsWithTouch.add(mapWidget);
                                                            previouWinningDelta = touchDistanceFromCenter;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (mapWidgetsWithTouch.size() > 0) {
                                            if (onMapWidgetTouchListener != null) {
                                                // Widgets are reported in descending z order, so the
                                                // topmost comes first.
                                                mapWidgetsWithTouch = sortMapWidgetsByZOrder(mapWidgetsWithTouch);
                                                onMapWidgetTouchListener.onMapWidgetsTouched(mapWidgetsWithTouch, movementUnscaledPointFinal);
                                            } else {
                                                onMapWidgetTouchListener.onMapTouchedButNotOnAnyMapWidget(movementUnscaledPointFinal);
                                            }
                                        } else {
                                            onMapWidgetTouchListener.onMapTouchedButNotOnAnyMapWidget(movementUnscaledPointFinal);
                                        }
                                    } else {
                                        onMapWidgetTouchListener.onMapTouchedButNotOnAnyMapWidget(movementUnscaledPointFinal);
                                    }
                                } else {
                                    return false;
                                }
                            }
                            // Only a handled tap clears the box; the early returns above leave it
                            // for the next gesture.
                            lastTouchDownRect = null;
                        }
                    }
                    lastChangeTimestamp = System.currentTimeMillis();
                    // Returning false lets TileView's own scroll and zoom handling still receive
                    // every event not consumed above.
                    return false;
                } else {
                    // Every event is consumed while a long press is active, so the map does not
                    // pan; onLongTouch fires on the first event after detection that is not an UP,
                    // in unscaled map coordinates.
                    if(movementEvent.getAction() == MotionEvent.ACTION_UP) {
                        longTouchDetected = false;
                    } else if(!longTouchProcessed){
                        Point movementPoint = new Point((getScrollX() + movementEvent.getX()) / getScale(), (getScrollY() + movementEvent.getY()) / getScale());
                        onMapWidgetTouchListener.onLongTouch(movementPoint);
                        longTouchProcessed = true;
                    }
                    return true;
                }
            }
        });
        // Defaults that leave setScale unconstrained until setScaleLimits is called.
        minScale = 0;
        maxScale = Double.MAX_VALUE;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Paths drawn by multiPathView are not redrawn by the tile view's own invalidation, so the
        // call is forwarded.
        multiPathView.invalidate();
    }

    @Override
    public void suppressRender() {
        super.suppressRender();
        cancelRender();
        renderingPaused = true;
    }

    @Override
    public void resumeRender() {
        // Brings the parts that were skipped while paused up to date: the multi-path drawing rect,
        // the zoom scale of every widget, and a visible-rect refresh that re-checks each visible
        // marker's zoom range.
        super.resumeRender();
        renderingPaused = false;
        Rect drawingRect = new Rect();
        getDrawingRect(drawingRect);
        multiPathView.setDrawingRect(drawingRect);
        adjustChildrenScale(getScale());
        updateOcclusionManagerVisibleRect(true);

    }

    @Override
    protected void onScrollChanged( int currentX, int currentY, int oldX, int oldY ) {
        super.onScrollChanged(currentX, currentY, oldX, oldY);
        int xDelta = Math.abs(currentX - oldX);
        int yDelta = Math.abs(currentY - oldY);
        scrollLeftDelta += xDelta;
        scrollTopDelta += yDelta;
        if(scrollLeftDelta >= 25 || scrollTopDelta >= 25) {
            // A pan does not change the scale, so widgets are not rescaled and visible objects are
            // not re-evaluated, but the culling manager gets the new visible rect.
            adjustChildrenVisibility(false, true);
            scrollLeftDelta = 0;
            scrollTopDelta = 0;
        }
        scrollChanged = true;
        // While paused the drawing rect is left stale; resumeRender sets it again.
        if(!renderingPaused) {
            Rect drawingRect = new Rect();
            getDrawingRect(drawingRect);
            multiPathView.setDrawingRect(drawingRect);
        }
    }

    // Called when the scale changed
    @Override
    public void onScaleChanged(float scale, float previousScale) {
        super.onScaleChanged(scale, previousScale);
        float scaleDelta = Math.abs(scale - previousScale);
        this.scaleDelta += scaleDelta;
        if(this.scaleDelta > 0.25f || immediateRender) {
            adjustChildrenVisibility(true, this.scaleDelta > 0.25f);
            this.scaleDelta = 0;
        }
        scaleChanged = true;
        multiPathView.setScale(scale);
    }

    @Override
    public void setScaleLimits(float minimum, float maximum) {
        super.setScaleLimits(minimum, maximum);
        minScale = minimum;
        maxScale = maximum;
    }

    @Override
    public void setScale (float scale) {
        // Scales outside the limits are ignored entirely, not clamped.
        if (scale >= minScale && scale <= maxScale) {
            float previousScale = getScale();

            // Compare before super changes the scale.
            boolean shouldNotify = scale != previousScale;
            super.setScale (scale);
            shouldNotify &= (onScaleChangeListener != null);
            if(shouldNotify) {
                // Only this path notifies the scale listener; scale changes from gestures reach
                // onScaleChanged and are not forwarded to it.
                onScaleChangeListener.onScaleChanged(scale);
            }
            multiPathView.setScale(scale);
        }
    }

    @Override
    public void moveToMarker (View marker, boolean center) {
        // indexOfChild looks only at direct children of the marker layout, so queued markers and
        // paths drawn by multiPathView are ignored rather than scrolled to.
        int indexOfChild = getMarkerLayout().indexOfChild(marker);
        if ( indexOfChild != -1 ) {
            super.moveToMarker(marker, center);
        }
    }

    public void setupForMap(com.raldelio.ondagocommon.model.Map map, MapBundle mapBundle, String cachePath, boolean immediateRender) {
        this.immediateRender = immediateRender;
        TileProvider tileProvider = OndagoEngine.newInstance(getContext()).tileProviderFactory().create(mapBundle, map, null);
        setBitmapProvider(new MapAsTilesBitmapDecoder(map, cachePath, tileProvider));
        // With tile detail, zoom levels come from setupZoomLevels; otherwise five fixed levels
        // from 0.1 to 1.0 are added without an explicit tile size.
        if (map != null && map.getProjection() != null && map.getProjection().getMapTileDetail() != null) {
            setupZoomLevels(map, tileProvider);
        } else {
            addDetailLevel(0.1f, "%col%_%row%_0.1");
            addDetailLevel(0.25f, "%col%_%row%_0.25");
            addDetailLevel(0.5f, "%col%_%row%_0.5");
            addDetailLevel(0.75f, "%col%_%row%_0.75");
            addDetailLevel(1f, "%col%_%row%_1.0");
        }
    }

    public void updateTileProvider(com.raldelio.ondagocommon.model.Map map, MapBundle mapBundle, String cachePath) {
        // Only the bitmap provider is replaced; detail levels set by setupForMap stay as they
        // were.
        TileProvider tileProvider = OndagoEngine.newInstance(getContext()).tileProviderFactory().create(mapBundle, map, null);
        setBitmapProvider(new MapAsTilesBitmapDecoder(map, cachePath, tileProvider));
        invalidate();
    }

    /**
     * For providers that cannot be offset when zoomed out, the calling thread blocks while tile
     * (0, 0) at zoom 1 is fetched in the background, and the tile size is scaled to the decoded
     * width. With tileSize 256, a width of 512 doubles it to 512, and a width of 128 gives 128 /
     * 256 = 0 and so a factor of 1.
     */
    private int getTileSize(com.raldelio.ondagocommon.model.Map map, final TileProvider tileProvider) {
        int tileSize = tileProvider.getTileSize();
        if (!tileProvider.isOffsetableWhenZoomedOut()) {
            // Each call gets its own UUID, so concurrent lookups never read each other's tile from
            // tilesByCallId. The caller waits until the fetch marks this key as finished.
            final UUID callId = UUID.randomUUID();
            final int sizeToUse = tileSize;
            AsyncUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        tileProvider.getTile(0, 0, 1, sizeToUse, sizeToUse, new TileProvider.TileProviderCallback() {
                            @Override
                            public void handleTile(Tile tile) {
                                if (tile != null) {
                                    tilesByCallId.put(callId, tile);
                                }
                                completedCallIds.put(callId, Boolean.TRUE);
                            }
                        });
                    } catch (RuntimeException e) {
                        // A failing fetch still marks completion, so the spin loop below can end
                        // without a tile.
                        completedCallIds.put(callId, Boolean.TRUE);
                    }
                }
            });
            // Force synchronous behavior
            while (!completedCallIds.containsKey(callId));
            // Both entries are removed so the shared maps keep nothing from finished calls.
            completedCallIds.remove(callId);
            Tile tile = tilesByCallId.remove(callId);
            if (tile != null) {
                byte[] tileDataTrueSize = tile.getBitmapData(0, 0);
                if (tileDataTrueSize != null ) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tileDataTrueSize, 0, tileDataTrueSize.length);
                    int widthTrueSize = bitmap.getWidth();
                    if (widthTrueSize == tileSize) {
                        // The device scale is cast to int before multiplying, so 2.5 becomes 2 and
                        // 256 becomes 512.
                        tileSize *= (int) tileProvider.getMapDeviceScale();
                    } else {
                        tileSize *= widthTrueSize / tileSize >= 1 ? widthTrueSize / tileSize : 1;
                    }
                }
            }
        }
        return tileSize;
    }

    /**
     * Map zoom level baseZoom becomes scale 1, each level above doubles the scale and each below
     * halves it; base 15, min 13, max 17 gives 1, 2, 4, 0.5 and 0.25 before the map's own zoom
     * limits filter them. Labels are "%col%_%row%_" plus the float, such as "0.25".
     */
    private void setupZoomLevels(com.raldelio.ondagocommon.model.Map map, TileProvider tileProvider) {
        MapTileDetail mapTileDetail = map.getProjection().getMapTileDetail();
        int baseZoom = mapTileDetail.getBaseZoom();
        int minZoom = mapTileDetail.getMinZoom();
        int maxZoom = mapTileDetail.getMaxZoom();

        int tileSize = getTileSize(map, tileProvider);

        if (baseZoom > maxZoom) {
            // When baseZoom is above maxZoom, the top level is scaled down instead of 1; base 18,
            // max 16 gives 2^-2 = 0.25, and the loop over higher levels then does not run.
            float scale = Double.valueOf(Math.pow(2, maxZoom - baseZoom)).floatValue();
            addDetailLevel(scale, "%col%_%row%_" + scale, tileSize, tileSize);
        } else {
            addDetailLevel(1f, "%col%_%row%_1.0", tileSize, tileSize);
        }

        if (baseZoom != maxZoom) {
            for (int level = baseZoom + 1; level <= maxZoom; level++) {
                float scale = Double.valueOf(Math.pow(2, level - baseZoom)).floatValue();
                // Levels above the base are kept only up to the map's maximum zoom, treated as a
                // scale.
                if (scale <= map.getMaxZoom()) {
                    addDetailLevel(scale, "%col%_%row%_" + scale, tileSize, tileSize);
                }
            }
        }
        if (baseZoom != minZoom) {
            for (int level = baseZoom - 1; level >= minZoom; level--) {
                float scale = Double.valueOf(1 / Math.pow(2, baseZoom - level)).floatValue();
                // Levels below the base are kept only down to the map's minimum zoom, treated as a
                // scale.
                if (scale >= map.getMinZoom()) {
                    addDetailLevel(scale, "%col%_%row%_" + scale, tileSize, tileSize);
                }
            }
        }
    }

    public void setOnScaleChangeListener(OnScaleChangeListener onScaleChangeListener) {
        this.onScaleChangeListener = onScaleChangeListener;
    }

    public void setOnMapWidgetTouchListener(OnMapWidgetTouchListener onMapWidgetTouchListener) {
        this.onMapWidgetTouchListener = onMapWidgetTouchListener;
    }

    public void setOnMapTouchListener(OnMapTouchListener onMapTouchListener) {
        this.onMapTouchListener = onMapTouchListener;
    }

    /**
     * Searches only attached widgets in the marker layout; paths drawn by multiPathView are not
     * included.
     */
    public List<MapWidget> getMapWidgetsInRect(Rect rect) {
        return getMapWidgetsUnderTouch(getMarkerLayout(), rect);
    }

    private List<MapWidget> getMapWidgetsUnderTouch(Rect touchRect) {
        List<MapWidget> mapWidgetsUnderTouch = new ArrayList<>();
        // Find normal markers under touch
        List<MapWidget> mapWidgetList = getMapWidgetsUnderTouch(this, touchRect);
        if (mapWidgetList != null && mapWidgetList.size() > 0) {
            mapWidgetsUnderTouch.addAll(mapWidgetList);
        }
        // Find mapWidgets in multipath view
        com.raldelio.ondagocommon.model.Rect touchMapRect = new com.raldelio.ondagocommon.model.Rect(touchRect.top, touchRect.right, touchRect.bottom, touchRect.left);
        List<MapPathView> mapPathViewsInRect = multiPathView.getMapPathViewsInRect(touchMapRect);
        for (MapPathView mapPathView : mapPathViewsInRect) {
            if (mapPathView.getMapObject() != null && !mapPathView.getMapObject().isHidden()) {
                mapWidgetsUnderTouch.add(mapPathView);
            }
        }
        return mapWidgetsUnderTouch;
    }

    /**
     * Walks the whole subtree, descending into any ViewGroup, widgets included. A widget counts
     * when its map object is set and not hidden, it is VISIBLE, and its bounds intersect the box.
     * Bounds come from getLeft and similar calls, which are relative to each child's parent.
     */
    private List<MapWidget> getMapWidgetsUnderTouch(ViewGroup parentContainer, Rect touchRect) {
        List<MapWidget> mapWidgetsUnderTouch = new ArrayList<MapWidget>();
        for (int index = 0; index < parentContainer.getChildCount(); index++) {
            View childView = parentContainer.getChildAt(index);
            if (childView instanceof MapWidget) {
                if ( ((MapWidget)childView).getMapObject() != null && !((MapWidget)childView).getMapObject().isHidden()) {
                    Rect childRect = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
                    if (childRect.intersect(touchRect)) {
                        if ( childView.getVisibility() == VISIBLE ) {
                            mapWidgetsUnderTouch.add((MapWidget) childView);
                        }
                    }
                }
            }
            if (childView instanceof ViewGroup) {
                mapWidgetsUnderTouch.addAll(getMapWidgetsUnderTouch((ViewGroup) childView, touchRect));
            }
        }
        return mapWidgetsUnderTouch;
    }

    /**
     * Math.abs leaves MAX_VALUE unchanged, so a widget with no opaque pixel near the touch still
     * reports MAX_VALUE.
     */
    private int getTouchDistanceFromCenter(View markerUnderTouch, Point touchPoint) {
        Bitmap croppedBitmap = takeTouchSnapShot(markerUnderTouch, touchPoint.x, touchPoint.y);
        return Math.abs(computeDeltaFromTouchCenter(croppedBitmap));
    }

    /**
     * The canvas is shifted so the touch point lands at the bitmap center (25, 25); a touch at
     * (40, 60) in widget coordinates translates by (-15, -35). Paths are not drawn as children, so
     * multiPathView renders them.
     */
    private Bitmap takeTouchSnapShot(View markerUnderTouch, double translationX, double translationY) {
        Bitmap croppedBitmap = Bitmap.createBitmap(TOUCH_TOLERANCE * 2, TOUCH_TOLERANCE * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.translate(Double.valueOf(-translationX + TOUCH_TOLERANCE).floatValue(), Double.valueOf(-translationY + TOUCH_TOLERANCE).floatValue());
        if(markerUnderTouch instanceof MapPathView) {
            multiPathView.renderPath((MapPathView)markerUnderTouch, canvas);
        } else {
            markerUnderTouch.draw(canvas);
        }
        return croppedBitmap;
    }

    /**
     * Grows a square outward from the center and returns the first half-size that holds a pixel
     * with non-zero alpha, or MAX_VALUE. The upper bounds are exclusive, so size 0 checks nothing,
     * and size r checks x from 25 - r to 25 + r - 1. An opaque pixel at (22, 25) is first found at
     * r = 3.
     */
    private int computeDeltaFromTouchCenter(Bitmap croppedBitmap) {
        int width = croppedBitmap.getWidth();
        int height = croppedBitmap.getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        int touchedDelta = Integer.MAX_VALUE;
        int xDelta = 0;
        while(xDelta < centerX && touchedDelta == Integer.MAX_VALUE) {
            for (int currentX = centerX - xDelta; currentX < centerX + xDelta && touchedDelta == Integer.MAX_VALUE; currentX++) {
                for (int currentY = centerY - xDelta; currentY < centerY + xDelta && touchedDelta == Integer.MAX_VALUE; currentY++) {
                    if (Color.alpha(croppedBitmap.getPixel(currentX, currentY)) > 0) {
                        touchedDelta = xDelta;
                        break;
                    }
                }
            }
            xDelta++;
        }

        return touchedDelta;
    }

    /**
     * Subtrees that are GONE are skipped; only leaf widgets, not ViewGroups, get the zoom scale.
     */
    private void adjustChildrenScale(float scale) {
        for(int i = 0;i < getChildCount();i++) {
            View view = getChildAt(i);
            if(view.getVisibility() != View.GONE && view instanceof ViewGroup) {
                adjustChildrenScale((ViewGroup)view, scale);
            }
        }
    }

    /**
     * Runs on a background task and builds the buffered drawing rect divided by the scale as the
     * culling manager's visible rect. After a scale change, every visible object is re-evaluated,
     * because its zoom range check depends on the scale.
     */
    private void updateOcclusionManagerVisibleRect(final boolean fromScalingOperation) {
        AsyncUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                Rect drawingRect = new Rect();
                getDrawingRect(drawingRect);
                drawingRect.left -= VISIBLE_BUFFER_SIZE;
                drawingRect.top -= VISIBLE_BUFFER_SIZE;
                drawingRect.right += VISIBLE_BUFFER_SIZE;
                drawingRect.bottom += VISIBLE_BUFFER_SIZE;
                float scale = getScale();
                float left = drawingRect.left * 1f / scale;
                float top = drawingRect.top * 1f / scale;
                float right = drawingRect.width() * 1f / scale + left;
                float bottom = drawingRect.height() * 1f / scale + top;
                RectF newVisibleRect = new RectF(left, top, right, bottom);
                occlusionManager.setVisibleRect(new com.raldelio.ondagocommon.model.Rect(newVisibleRect.top, newVisibleRect.right, newVisibleRect.bottom, newVisibleRect.left));
                if (fromScalingOperation) {
                    List<OcclusionCullingManager.OcclusionCullingObject> visibleObjects = occlusionManager.visibleObjects();
                    for (OcclusionCullingManager.OcclusionCullingObject occlusionCullingObject : visibleObjects) {
                        adjustVisibility(occlusionCullingObject);
                    }
                }
            }
        });
    }

    private void adjustChildrenScale(ViewGroup viewGroup, float scale) {
        for(int i = 0;i < viewGroup.getChildCount();i++) {
            View view = viewGroup.getChildAt(i);
            if(view.getVisibility() != View.GONE) {
                if (view instanceof ViewGroup) {
                    adjustChildrenScale((ViewGroup) view, scale);
                } else {
                    if(view instanceof MapWidget) {
                        ((MapWidget)view).setZoomScale(scale);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while rendering is paused; resumeRender later reapplies both steps.
     */
    private void adjustChildrenVisibility(boolean scaleChanged, boolean contentChanged) {
        if(!renderingPaused) {
            if(scaleChanged) {
                adjustChildrenScale(getScale());
            }
            if (contentChanged) {
                updateOcclusionManagerVisibleRect(scaleChanged);
            }
        }
    }

    /**
     * Multiplies every edge by to / from and rounds; (10, 20, 30, 40) from 1 to 2 gives (20, 40,
     * 60, 80).
     */
    private Rect scaleRect(Rect rect, float from, float to) {
        float left = rect.left * to / from;
        float top = rect.top * to / from;
        float right = rect.right * to / from;
        float bottom = rect.bottom * to / from;
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /**
     * Moves only the left and top edges by the shift of the drawing-rect origin, and changes
     * hitRect in place before returning it.
     */
    private Rect translateRectBasedOnDrawingRect(Rect hitRect, Rect oldDrawingRect, Rect newDrawingRect) {
        int deltaLeft = newDrawingRect.left - oldDrawingRect.left;
        int deltaTop = newDrawingRect.top - oldDrawingRect.top;
        hitRect.left += deltaLeft;
        hitRect.top += deltaTop;
        return hitRect;
    }

    /**
     * Only point markers have visibility rules; other culling objects are left as they are.
     */
    private void adjustVisibility(OcclusionCullingManager.OcclusionCullingObject occlusionCullingObject) {
        if(occlusionCullingObject instanceof MapPointView) {
            adjustMapPointViewVisibility((MapPointView) occlusionCullingObject);
        }
    }

    /**
     * A marker with no map object is shown. A hidden object is gone. Otherwise the marker is shown
     * only when the current scale lies within the object's zoom range; minZoom 0.5, maxZoom 2 and
     * scale 0.25 give GONE. Changes are posted to the main thread and only when the visibility
     * differs.
     */
    private void adjustMapPointViewVisibility(final MapPointView mapPointView) {
        MapObject mapObject = mapPointView.getMapObject();
        if(mapObject != null) {
            if (mapObject.isHidden()) {
                if(mapPointView.getVisibility() != View.GONE) {
                    AsyncUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mapPointView.setVisibility(View.GONE);
                        }
                    }, getContext());
                }
            } else {
                float scale = getScale();
                if (mapObject.getMinZoom() <= scale && mapObject.getMaxZoom() >= scale) {
                    if (mapPointView.getVisibility() != View.VISIBLE) {
                        AsyncUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mapPointView.setVisibility(View.VISIBLE);
                            }
                        }, getContext());
                    }
                } else {
                    if (mapPointView.getVisibility() != View.GONE) {
                        AsyncUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mapPointView.setVisibility(View.GONE);
                            }
                        }, getContext());
                    }
                }
            }
        } else {
            if(mapPointView.getVisibility() != View.VISIBLE) {
                AsyncUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mapPointView.setVisibility(View.VISIBLE);
                    }
                }, getContext());
            }
        }
    }

    /**
     * Takes the queued entry out of the map, so each queued marker is added at most once. Entries
     * queued by the five-argument addMarker set hasRelativeAnchorsOnly, with NaN for a null
     * anchor; those from the seven-argument form leave it false.
     */
    private void addQueuedMarker(MapPointView marker) {
        MapObject mapObject = marker.getMapObject();
        // Markers without a map object or id were never queued, so nothing is attached for them.
        if(mapObject != null && mapObject.getId() != null) {
            MarkerInfo markerInfo = markersToAdd.remove(marker.getMapObject().getId());
            if (markerInfo != null) {
                if(markerInfo.hasRelativeAnchorsOnly) {
                    super.addMarker(markerInfo.view, markerInfo.x, markerInfo.y, Float.isNaN(markerInfo.anchorX) ? null : markerInfo.anchorX, Float.isNaN(markerInfo.anchorY) ? null : markerInfo.anchorY);
                } else {
                    super.addMarker(markerInfo.view, markerInfo.x, markerInfo.y, markerInfo.relativeAnchorX, markerInfo.relativeAnchorY, markerInfo.absoluteAnchorX, markerInfo.absoluteAnchorY);
                }
            }
        }
    }

    /**
     * Sorts a copy by descending z order, so z 1, 5, 3 becomes 5, 3, 1; null widgets and widgets
     * without a map object go last, and the stable sort keeps equal z values in their original
     * order.
     */
    private List<MapWidget> sortMapWidgetsByZOrder(List<MapWidget> mapWidgets) {
        List<MapWidget> sortedMapWidgets = new ArrayList<>(mapWidgets);
        Collections.sort(sortedMapWidgets, new Comparator<MapWidget>() {

            @Override
            public int compare(MapWidget lhs, MapWidget rhs) {
                if (lhs == null && rhs != null) {
                    return 1;
                } else if (lhs != null && rhs == null) {
                    return -1;
                } else if (lhs == null && rhs == null) {
                    return 0;
                }
                MapObject lhsMapObject = lhs.getMapObject();
                MapObject rhsMapObject = rhs.getMapObject();
                if (lhsMapObject == null && rhsMapObject != null) {
                    return 1;
                } else if (lhsMapObject != null && rhsMapObject == null) {
                    return -1;
                } else if (lhsMapObject == null && rhsMapObject == null) {
                    return 0;
                }
                int lhsZOrder = lhsMapObject.getZOrder();
                int rhsZOrder = rhsMapObject.getZOrder();
                if (lhsZOrder == rhsZOrder) {
                    return 0;
                } else if (lhsZOrder > rhsZOrder) {
                    return -1;
                } else if (lhsZOrder < rhsZOrder) {
                    return 1;
                }
                return 0;
            }
        });
        return sortedMapWidgets;
    }

    //******************************************************
    // TileView overrides
    //******************************************************

    public void scrollTo(double x, double y)
    {
        // Applies the offset to map coordinates before the tile view scrolls.
        super.scrollTo(x + offset.x, y + offset.y);
    }

    public void scrollToAndCenter(double x, double y)
    {
        super.scrollToAndCenter(x + offset.x, y + offset.y);
    }

    //******************************************************
    // OcclusionCullingManager overrides
    //******************************************************

    @Override
    public void showObjects(final List<OcclusionCullingManager.OcclusionCullingObject> objects) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OcclusionCullingManager.OcclusionCullingObject object : objects) {
                    if(object instanceof MapPointView) {
                        if (immediateRender) {
                            adjustMapPointViewVisibility((MapPointView) object);
                        } else {
                            MapPointView mapPointView = (MapPointView) object;
                            if(mapPointView.getParent() == null) {
                                addQueuedMarker(mapPointView);
                            }
                            adjustMapPointViewVisibility((MapPointView) object);
                        }
                    }
                }
            }
        }, getContext());
    }

    @Override
    public void hideObjects(final List<OcclusionCullingManager.OcclusionCullingObject> objects) {
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OcclusionCullingManager.OcclusionCullingObject object : objects) {
                    if(object instanceof MapPointView) {
                        ((MapPointView) object).setVisibility(View.GONE);
                    }
                }
            }
        }, getContext());
    }

    //******************************************************
    // Map view specific methods
    //******************************************************

    public void startAddMarkerTransaction() {
        occlusionManager.pause();
    }

    public void commitAddMarkerTransaction() {
        occlusionManager.resume();
    }

    @Override
    public View addMarker(View view, double x, double y, Float relativeAnchorX, Float relativeAnchorY, float absoluteAnchorX, float absoluteAnchorY) {
        if(view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
            return view;
        }
        if (view instanceof MapPointView) {
            MapPointView mapPointView = (MapPointView) view;
            boolean isOccludable = mapPointView.isOccludable();
            if (!isOccludable) {
                return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
            }
            occlusionManager.addObject(mapPointView);
            view.setVisibility(View.GONE);
            if (immediateRender) {
                return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
            } else {
                MapObject mapObject = mapPointView.getMapObject();
                if (mapObject != null && mapObject.getId() != null) {
                    MarkerInfo markerInfo = new MarkerInfo();
                    markerInfo.view = view;
                    markerInfo.x = x;
                    markerInfo.y = y;
                    markerInfo.relativeAnchorX = relativeAnchorX;
                    markerInfo.relativeAnchorY = relativeAnchorY;
                    markerInfo.absoluteAnchorX = absoluteAnchorX;
                    markerInfo.absoluteAnchorY = absoluteAnchorY;
                    markersToAdd.put(mapObject.getId(), markerInfo);
                }
            }
        } else if (view instanceof MapPathView) {
            MapPathView mapPathView = (MapPathView) view;
            if (!mapPathView.isOptimizable()) {
                return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
            }
            multiPathView.addMapPathView(mapPathView);
        } else {
            return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
        }
        return view;
    }

    @Override
    public View addMarker(View view, double x, double y, Float relativeAnchorX, Float relativeAnchorY) {
        if(view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
            return view;
        }
        if (view instanceof MapPointView) {
            MapPointView mapPointView = (MapPointView) view;
            boolean isOccludable = mapPointView.isOccludable();
            if (isOccludable) {
                occlusionManager.addObject(mapPointView);
                view.setVisibility(View.GONE);
                if (immediateRender) {
                    super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY);
                } else {
                    MapObject mapObject = mapPointView.getMapObject();
                    if (mapObject != null && mapObject.getId() != null) {
                        MarkerInfo markerInfo = new MarkerInfo();
                        markerInfo.view = view;
                        markerInfo.x = x;
                        markerInfo.y = y;
                        markerInfo.anchorX = relativeAnchorX != null ? relativeAnchorX : Float.NaN;
                        markerInfo.anchorY = relativeAnchorY != null ? relativeAnchorY : Float.NaN;
                        markerInfo.hasRelativeAnchorsOnly = true;
                        markersToAdd.put(mapObject.getId(), markerInfo);
                    }
                }
            } else {
                super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY);
            }
            // Readd user position view marker so that it stays on top of the other MapPointMarkerViews
            if (userPositionView != null) {
                super.removeMarker(userPositionView);
                float scale = getScale();
                super.addMarker(userPositionView, userPositionView.getX() / scale, userPositionView.getY() / scale, -0.5f, -0.5f);
            }
        } else if (view instanceof MapPathView) {
            MapPathView mapPathView = (MapPathView) view;
            if (!mapPathView.isOptimizable()) {
                return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY);
            }
            multiPathView.addMapPathView(mapPathView);
        }
        else {
            if(view instanceof UserPositionView) {
                userPositionView = (UserPositionView)view;
            }
            return super.addMarker(view, x, y, relativeAnchorX, relativeAnchorY);
        }
        return view;
    }

    @Override
    public void moveMarker(View view, double x, double y) {
        // Views without layout params are ignored. A detached point marker is attached from the
        // queue before it moves, and other detached views are ignored.
        if(view != null && view.getLayoutParams() != null) {
            if (view.getParent() != null) {
                super.moveMarker(view, x, y);
            } else if (view instanceof MapPointView) {
                addQueuedMarker((MapPointView) view);
                super.moveMarker(view, x, y);
            }
        }
    }

    @Override
    public void removeMarker(View view) {
        // Attached views are removed. Occludable markers also leave the culling manager.
        if(view.getParent() != null) {
            super.removeMarker(view);
            if (view instanceof MapPointView) {
                MapPointView markerView = (MapPointView) view;
                boolean isOccludable = markerView.isOccludable();
                if (isOccludable) {
                    // Only occludable markers were registered in addMarker, so only they leave the
                    // manager.
                    occlusionManager.removeObject(markerView);
                }
            }
        } else if (view instanceof MapPointView && ((MapPointView) view).isOccludable()) {
            // A deferred marker not shown yet leaves the culling manager and the queue.
            occlusionManager.removeObject((MapPointView) view);
            MapObject mapObject = ((MapPointView) view).getMapObject();
            if (mapObject != null && mapObject.getId() != null) {
                markersToAdd.remove(mapObject.getId());
            }
        } else if (view instanceof MapPathView && ((MapPathView) view).isOptimizable()) {
            // Optimizable paths are drawn by multiPathView, not attached.
            multiPathView.removeMapPathView((MapPathView) view);
        }
    }

    /**
     * Culling is paused and resumed together with the tile view.
     */
    public void pause() {
        super.pause();
        occlusionManager.pause();
    }

    public void resume() {
        super.resume();
        occlusionManager.resume();
    }

    public interface OnMapTouchListener {
        /**
         * Invoked when the map is scrolled by a finger move event.
         * @return True to cancel the touch, so that releasing it selects nothing on the map.
         */
        boolean onMapScrolled();
    }

    /**
     * Every Point passed here is in unscaled map coordinates. The touch handler calls this
     * listener without a null check in its drag, tap and long-press branches, so it must be set
     * before the view receives touches.
     */
    public interface OnMapWidgetTouchListener {
        void onLongTouch(Point point);
        void onMapWidgetsTouched(List<MapWidget> markers, Point mapCoordinates);
        void onMapTouchedButNotOnAnyMapWidget(Point point);
        void onMapWidgetStartDragging(MapWidget mapWidget);
        void onMapWidgetDraggedTo(MapWidget mapWidget, Point point);
        void onMapWidgetDropped(MapWidget mapWidget, Point point);
        boolean canSelectMapWidget();
    }

    public interface OnScaleChangeListener {
        /**
         * Called only from setScale, when the requested scale differs from the current one.
         */
        void onScaleChanged(double scale);
    }

    /**
     * A culling object for a drawable path; its unscaled bounds are computed once from the path
     * and cached, so later changes to the path do not update them.
     */
    private static class DrawablePathCullingObject implements OcclusionCullingManager.OcclusionCullingObject {

        private final CompositePathView.DrawablePath path;
        private final MapObject mapObject;
        private com.raldelio.ondagocommon.model.Rect bounds;

        DrawablePathCullingObject(CompositePathView.DrawablePath path, MapObject mapObject) {
            super();
            this.path = path;
            this.mapObject = mapObject;
        }

        public CompositePathView.DrawablePath getPath() {
            return path;
        }

        public MapObject getMapObject() {
            return mapObject;
        }

        @Override
        public com.raldelio.ondagocommon.model.Rect getUnscaledBounds() {
            if (bounds == null) {
                RectF rectF = new RectF();
                path.path.computeBounds(rectF, true);
                bounds = com.raldelio.ondagocommon.model.Rect.create(rectF.left, rectF.top, rectF.width(), rectF.height());
            }
            return bounds;
        }

    }

    /**
     * Arguments of a deferred addMarker call. anchorX and anchorY apply only when
     * hasRelativeAnchorsOnly is set; the four relative and absolute anchor fields apply only
     * otherwise.
     */
    private static class MarkerInfo {
        public View view;
        public double x;
        public double y;
        public float anchorX;
        public float anchorY;
        public boolean hasRelativeAnchorsOnly;
        public float relativeAnchorX;
        public float relativeAnchorY;
        public float absoluteAnchorX;
        public float absoluteAnchorY;
    }

    /**
     * An immutable snapshot of a view's hit rect, scale, visibility and drawing rect, all taken at
     * the same moment.
     */
    private class GoneViewEntry {
        private final Rect hitRect;
        private final float lastScale;
        private final int lastVisiblity;
        private final Rect lastDrawingRect;

        public GoneViewEntry(Rect hitRect, float lastScale, int lastVisiblity, Rect lastDrawingRect) {
            this.hitRect = hitRect;
            this.lastScale = lastScale;
            this.lastVisiblity = lastVisiblity;
            this.lastDrawingRect = lastDrawingRect;
        }

        public Rect getHitRect() {
            return hitRect;
        }

        public float getLastScale() {
            return lastScale;
        }

        public int getLastVisiblity() {
            return lastVisiblity;
        }

        public Rect getLastDrawingRect() {
            return lastDrawingRect;
        }
    }

}
