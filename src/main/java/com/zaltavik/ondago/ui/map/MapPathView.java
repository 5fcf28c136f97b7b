/*
 * Draws one map object's vector shape as an Android view, scaled by the zoom of a MarkerLayout
 * parent. setMapObject subscribes to the object's hidden field and calls prepare. When optimizable
 * is false, prepare builds the unscaled path from bezier commands, an encoded polyline or an SVG
 * string, then a zoom-scaled copy, then fill and stroke paints from the current style. onMeasure
 * pulls the zoom from the parent, onLayout rebuilds the scaled path, and onDraw rebuilds the
 * paints and draws fill then stroke, sending very large paths through an offscreen bitmap. A
 * listener hears about visibility, selection and status changes.
 */
package com.zaltavik.ondago.ui.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.platform.impl.NumberFactoryGenericImpl;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.ui.control.map.OcclusionCullingManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.utils.GraphicsUtils;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.CompositePathView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapPathView extends BaseMapWidgetView implements MapObjectView, OcclusionCullingManager.OcclusionCullingObject {

    private static final int TILE_WIDTH = 128;
    private static final int TILE_HEIGHT = 128;
    private static final Size TILE_SIZE = new Size(TILE_WIDTH, TILE_HEIGHT);
    private static final int EXTRA_BUFFER_SIZE = 100;
    private static final int FRAME_DURATION_FOR_60FPS_IN_MS = 500;
    /**
     * Multiplier on every stroke width in createPaint; at 1 the style's width is used as is, times
     * zoomScale when the stroke scales.
     */
    private static final int DPI = 1;

    /**
     * While true, prepare returns without building anything; setOptimizable(false) starts a build.
     */
    private boolean optimizable = true;
    /**
     * Zero until the first setZoomScale, which treats zero as not yet set.
     */
    private float zoomScale;
    /**
     * Offscreen bitmap that drawPath reuses for oversized paths, drawn into through
     * renderingBufferCanvas; it is replaced only when it is too small for the visible area.
     */
    private Bitmap renderingBuffer;
    private Canvas renderingBufferCanvas;
    private int zOrder;

    /**
     * preparePath stores the unscaled path under key 1f; getPathForZoomScale picks a key for the
     * current zoom.
     */
    private Map<Float, Path> preparedPathsByZoomScale;
    private Paint preparedFillPaint;
    private Paint preparedStrokePaint;
    /**
     * The chosen path multiplied by zoomScale; this is what onDraw draws.
     */
    private android.graphics.Path preparedScaledPath;

    private CompositePathView.DrawablePath drawablePath;

    private MapPathViewListener listener;

    /**
     * Compared in setMapObject so the same object is not subscribed to twice.
     */
    private MapObject subscribedMapObject;

    /**
     * Each callback receives this view. handleVisibilityChanged fires from setVisibility on a real
     * change, and from the hidden-field observer when the view is already in the requested state.
     */
    public interface MapPathViewListener {

        void handleVisibilityChanged(MapPathView l);

        void handleSelectedStateChanged(MapPathView l);

        void handleStatusChanged(MapPathView l);
    }


    public MapPathView(Context context) {
        super(context);
    }


    public void setDrawablePath(CompositePathView.DrawablePath path) {
        this.drawablePath = path;
    }

    public CompositePathView.DrawablePath getDrawablePath() {
        return this.drawablePath;
    }

    public void setListener(MapPathViewListener listener) {
        this.listener = listener;
    }

    public boolean isOptimizable() {
        return optimizable;
    }

    public void setOptimizable(boolean optimizable) {
        this.optimizable = optimizable;
        prepare();
    }


    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    /**
     * Keeps the fractional part of the object's origin as a sub-pixel shift of the view: the old
     * shift is removed and the new one added. Example: with origin x 10.4 and scale going from 2
     * to 3, the shift goes from 0.8 to 1.2, so getX grows by 0.4. On the first call the old shift
     * is 0, so the full new shift is added.
     */
    public void setZoomScale(float zoomScale) {

        // old translation amount
        float oldTranslationX = 0;
        if (this.zoomScale > 0) {
            oldTranslationX = (float) (getMapObject().getOrigin().getX() - Math.floor((getMapObject()).getOrigin().getX())) * this.zoomScale;
        }

        float oldTranslationY = 0;
        if (this.zoomScale > 0) {
            oldTranslationY = (float) (getMapObject().getOrigin().getY() - Math.floor((getMapObject()).getOrigin().getY())) * this.zoomScale;
        }

        MapStyle mapStyle = getStyleToUse();
        // Non-scalable styles keep the first scale set, so the path, paints and size stay at that
        // scale.
        if (mapStyle.getScalable() == 1 || mapStyle.getScalable() == -1 || this.zoomScale == 0) {
            this.zoomScale = zoomScale;

            // new translation amount
            float newTranslationX = (float) (getMapObject().getOrigin().getX() - Math.floor((getMapObject()).getOrigin().getX())) * zoomScale;
            float newTranslationY = (float) (getMapObject().getOrigin().getY() - Math.floor((getMapObject()).getOrigin().getY())) * zoomScale;

            setX(getX() - oldTranslationX + newTranslationX);
            setY(getY() - oldTranslationY + newTranslationY);
        }
    }

    @Override
    public void setMapObject(MapObject mapObject) {
        super.setMapObject(mapObject);

        // invalidateMapObject passes the same object back, which skips this block and only
        // re-prepares.
        if (mapObject != subscribedMapObject) {
        subscribedMapObject = mapObject;
        mapObject.subscribe(new BaseObserver<ObjectData<?, ?>>() {
            @Override
            public void next(ObjectData<?, ?> objectData) {
                // When the view is already in the requested state, setVisibility would not notify
                // the listener, so the observer does it directly; either way the listener hears
                // about every hidden update.
                if (objectData.getFieldName().equals("hidden")) {
                    if ((Boolean) objectData.getNewValue()) {
                        if (getVisibility() != View.GONE) {
                            setVisibility(View.GONE);
                        } else {
                            if (MapPathView.this.listener != null) {
                                MapPathView.this.listener.handleVisibilityChanged(MapPathView.this);
                            }
                        }
                    } else {
                        if (getVisibility() != View.VISIBLE) {
                            setVisibility(View.VISIBLE);
                        } else {
                            if (MapPathView.this.listener != null) {
                                MapPathView.this.listener.handleVisibilityChanged(MapPathView.this);
                            }
                        }
                    }
                }
            }
        });
        }
        // Runs on every call, including when the object is unchanged.
        prepare();
    }


    /**
     * Returns the unscaled path stored under 1f, not the zoom-scaled one, or null before
     * preparePath has run.
     */
    public Path getPreparedPath() {
        if (preparedPathsByZoomScale != null)
            return preparedPathsByZoomScale.get(1f);
        return null;
    }

    /**
     * Notifies the listener after every call, whether or not the status changed.
     */
    public void setMapObjectStatusVisible(boolean status) {
        super.setMapObjectStatusVisible(status);

        if (MapPathView.this.listener != null) {
            MapPathView.this.listener.handleStatusChanged(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {

        // Read before super.setSelected, which would make isSelected return the new value.
        boolean selectionStateChanged = (selected != isSelected());

        super.setSelected(selected);

        // Paints are rebuilt and the view redrawn on every call; only the listener callback
        // depends on an actual change.
        preparePaint();
        invalidate();

        if (selectionStateChanged && this.listener != null) {
            this.listener.handleSelectedStateChanged(this);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Captured first so the listener fires only on a real change; repeated calls with the same
        // value are silent.
        int oldVisibility = getVisibility();

        super.setVisibility(visibility);

        if (oldVisibility != visibility && this.listener != null) {
            this.listener.handleVisibilityChanged(this);
        }
    }

    public void invalidateMapObject() {
        this.setMapObject(getMapObject());
    }

    /**
     * Preparation runs only when optimizable is false. It is posted to the main thread together
     * with the redraw. The scaled path depends on preparePath running first.
     */
    private void prepare() {

        if (!optimizable) {
            // The background step only posts back, so path and paint building runs on the main
            // thread, where onDraw reads the same fields.
            AsyncUtils.runAsync(new Runnable() {
                public void run() {
                    AsyncUtils.runOnMainThread(new Runnable() {
                        public void run() {
                            preparePath();
                            prepareScaledPath();
                            preparePaint();
                            invalidate();
                        }
                    }, getContext());
                }
            });
        }
    }

    /**
     * Replaces the map on every call. Explicit path commands take priority over encoded geometry
     * and SVG text. When none of the three is present, the map stays empty, getPathForZoomScale
     * returns null and the scaled path built from it is empty.
     */
    public void preparePath() {

        MapObject mapObject = getMapObject();

        preparedPathsByZoomScale = new HashMap<Float, Path>();

        List<BezierPathCommand> commands;

        if (mapObject.getPathCommands() != null && mapObject.getPathCommands().size() > 0) {
            preparedPathsByZoomScale.put(1f, createPath(mapObject.getPathCommands(), mapObject.getSize()));
        } else if (mapObject.getEncodedGeometry() != null || mapObject.getSvgPath() != null) {
            commands = createCommandsFromMapObject(mapObject);

            preparedPathsByZoomScale.put(1f, createPathWithTolerance(mapObject, commands, 0));
        }
    }

    private List<BezierPathCommand> createCommandsFromMapObject(MapObject mapObject) {
        // Encoded geometry wins when both it and an SVG path are set.
        if (mapObject.getEncodedGeometry() != null) {
            return BezierPathUtils.createPathFromEncodedPolyline(mapObject.getEncodedGeometry());
        } else {
            return BezierPathUtils.createPathFromString(mapObject.getSvgPath(), NumberFactoryGenericImpl.instance());
        }
    }

    private Path createPathWithTolerance(MapObject mapObject, List<BezierPathCommand> commands, double tolerance) {
        Size size = mapObject.getSize();

        Size halfSize = new Size(size.width / 2, size.height / 2);

        // Decoded points are converted against half the object size before createPath multiplies
        // them by the full size; explicit commands skip this step.
        BezierPathUtils.convertCommandsPointsToRelativePoints(commands, halfSize);

        Path path = createPath(commands, mapObject.getSize());
        return path;
    }

    private void prepareScaledPath() {
        // A fresh path on every call, since addPath appends and repeated layouts would otherwise
        // stack copies.
        preparedScaledPath = new android.graphics.Path();

        Path path = getPathForZoomScale(zoomScale);

        if (path != null) {
            Matrix matrix = new Matrix();
            // Uniform scale, e.g. a point at (50, 20) in the unscaled path lands at (75, 30) for
            // zoomScale 1.5.
            matrix.setScale(zoomScale, zoomScale);
            preparedScaledPath.addPath(path, matrix);
        }
    }

    private Path getPathForZoomScale(float zoomScale) {
        if (preparedPathsByZoomScale != null) {
            // Picks the largest key not above zoomScale, falling back to the smallest key above
            // it. closestMin starts at 1, so keys above 1 never win the fallback. With only the 1f
            // key, zoom 0.5 falls back to 1 and zoom 2 takes 1 directly.
            float closestMin = 1;
            float closestMax = 0;

            for (Float key : preparedPathsByZoomScale.keySet()) {
                if (key <= zoomScale) {
                    closestMax = Math.max(key, closestMax);
                } else {
                    closestMin = Math.min(key, closestMin);
                }
            }

            // A zero closestMax means no key was at or below the zoom.
            float scaleToUse = (closestMax != 0f) ? closestMax : closestMin;

            return preparedPathsByZoomScale.get(scaleToUse);
        }
        return null;
    }

    public void preparePaint() {

        MapStyle mapStyle = getStyleToUse();

        Color fillColor = mapStyle.getFillColor();
        Color strokeColor = mapStyle.getStrokeColor();

        boolean hasStroke = strokeColor != null;
        Paint.Style style = null;

        // With a fill, an equal stroke color merges into one FILL_AND_STROKE paint and the
        // separate stroke is dropped; a different stroke color gets its own paint below. The fill
        // paint is built with stroke width 0.
        if (fillColor != null) {
            if (strokeColor != null && strokeColor.equals(fillColor)) {
                style = Paint.Style.FILL_AND_STROKE;
                hasStroke = false;
            } else {
                style = Paint.Style.FILL;
            }
            preparedFillPaint = createPaint(style, fillColor, 0, mapStyle.isScalableStrokeWidth(), Paint.Cap.ROUND);
            preparedStrokePaint = null;
        } else {
            // No fill: both paints are cleared. A stroke paint may still be set below, and with
            // neither color nothing is drawn.
            preparedFillPaint = null;
            preparedStrokePaint = null;
        }

        if (hasStroke) {
            preparedStrokePaint = createPaint(Paint.Style.STROKE, strokeColor, mapStyle.getStrokeWidth(), mapStyle.isScalableStrokeWidth(), Paint.Cap.ROUND);
        }
    }

    public Paint getPreparedFillPaint() {
        return preparedFillPaint;
    }

    public Paint getPreparedStrokePaint() {
        return preparedStrokePaint;
    }

    private Paint createPaint(Paint.Style style, Color color, int strokeWidth, boolean isScalableStrokeWidth, Paint.Cap cap) {
        Paint paint = new Paint();
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(style);
        paint.setColor(GraphicsUtils.toIntColor(color));
        // Example: style width 4 at zoomScale 1.5 gives 6 when scalable, 4 otherwise.
        if (isScalableStrokeWidth) {
            paint.setStrokeWidth(DPI * strokeWidth * zoomScale);
        } else {
            paint.setStrokeWidth(DPI * strokeWidth);
        }

        // The dash pattern and its scalability come from the current style, not from the
        // arguments, so the fill paint gets the same path effect as the stroke.
        float[] pattern = getStyleToUse().getStrokePattern();

        if (pattern != null && pattern.length > 0) {

            float[] scaledPattern = new float[pattern.length];

            // Pattern entries are multiplied by display density, then by zoomScale for scalable
            // strokes: {10, 5} at density 2 and zoom 1.5 becomes {20, 10}, then {30, 15}.
            float scaleFactor = this.getResources().getDisplayMetrics().density;

            for (int i = 0; i < scaledPattern.length; ++i) {
                scaledPattern[i] = pattern[i] * scaleFactor;
            }

            if (getStyleToUse().isScalableStrokeWidth() && zoomScale != 1) {
                for (int i = 0; i < scaledPattern.length; ++i) {
                    scaledPattern[i] *= zoomScale;
                }
            }

            paint.setPathEffect(new DashPathEffect(scaledPattern, 0));
        } else {
            paint.setPathEffect(null);
        }

        return paint;
    }

    private Path createPath(List<BezierPathCommand> commands, Size size) {
        if (commands == null)
            return null;

        Path path = new Path();

        // Command coordinates are multiplied by the size, e.g. a point (0.5, 0.25) with size 200 x
        // 100 becomes (100, 25). Missing points count as 0, and a type outside 0-4 adds nothing.
        for (BezierPathCommand c : commands) {
            float pointX;
            float pointY;
            float controlPoint1X;
            float controlPoint1Y;
            float controlPoint2X;
            float controlPoint2Y;

            float widthScale = size.width;
            float heightScale = size.height;


            if (c.getPoint() != null) {
                pointX = Double.valueOf(c.getPoint().getX()).floatValue() * widthScale;
                pointY = Double.valueOf(c.getPoint().getY()).floatValue() * heightScale;
            } else {
                pointX = pointY = 0;
            }

            if (c.getControlPoint1() != null) {
                controlPoint1X = Double.valueOf(c.getControlPoint1().getX()).floatValue() * widthScale;
                controlPoint1Y = Double.valueOf(c.getControlPoint1().getY()).floatValue() * heightScale;
            } else {
                controlPoint1X = controlPoint1Y = 0;
            }

            if (c.getControlPoint2() != null) {
                controlPoint2X = Double.valueOf(c.getControlPoint2().getX()).floatValue() * widthScale;
                controlPoint2Y = Double.valueOf(c.getControlPoint2().getY()).floatValue() * heightScale;
            } else {
                controlPoint2X = controlPoint2Y = 0;
            }

            // 0: move, 1: line, 2: quadratic curve, 3: cubic curve, 4: close
            switch (c.getType()) {
                case 0:
                    path.moveTo(pointX, pointY);
                    break;
                case 1:
                    path.lineTo(pointX, pointY);
                    break;
                case 2:
                    path.quadTo(controlPoint1X, controlPoint1Y, pointX, pointY);
                    break;
                case 3:
                    path.cubicTo(controlPoint1X, controlPoint1Y, controlPoint2X, controlPoint2Y, pointX, pointY);
                    break;
                case 4:
                    path.close();
                    break;
            }
        }

        return path;
    }

    /**
     * Paths under 2048 in both bounds go straight to the canvas. Larger ones are drawn only over
     * the visible part of the view, through the shared bitmap, and nothing is drawn when no part
     * of the view is visible.
     */
    private void drawPath(Path path, Paint paint, Canvas canvas) {

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        if (bounds.width() < 2048f && bounds.height() < 2048f) {
            canvas.drawPath(path, paint);
        } else {
            Rect visibleRect = new Rect();
            if (this.getLocalVisibleRect(visibleRect)) {
                int width = visibleRect.width();
                int height = visibleRect.height();

                // A new buffer is made only when none exists or the visible area outgrows it, and
                // the old bitmap is recycled first. The new size is the current activity's display
                // size, or the visible area when there is no activity.
                if (renderingBuffer == null || width > renderingBuffer.getWidth() || height > renderingBuffer.getHeight()) {

                    if (renderingBuffer != null && !renderingBuffer.isRecycled()) {
                        renderingBuffer.recycle();
                        renderingBuffer = null;
                    }

                    android.graphics.Point size = null;
                    Activity a = OndagoApplication.sharedInstance().getCurrentActivity();
                    if (a != null) {
                        Display display = a.getWindowManager().getDefaultDisplay();
                        size = new android.graphics.Point();
                        display.getSize(size);
                    } else {
                        size = new android.graphics.Point(width, height);
                    }

                    renderingBuffer = Bitmap.createBitmap(
                            size.x,
                            size.y,
                            Bitmap.Config.ARGB_8888);

                    renderingBufferCanvas = new Canvas(renderingBuffer);

                    Log.d("MapPathView create", "Bitmap created: " + renderingBuffer.getWidth() + ", " + renderingBuffer.getHeight());
                } else {
                    // Reused buffers are cleared to transparent so the previous path doesn't show
                    // through.
                    renderingBuffer.eraseColor(0);
                }

                // translate the path so it could fit into the rendering buffer
                Path clonedPath = new Path(path);

                // The path is shifted so the visible rect's top-left lands half a stroke width
                // inside the buffer, and the bitmap is drawn back by the same amount, so the
                // shifts cancel. Example: visible left 300 and stroke 8 give offset 4; the path
                // moves by -296, the bitmap is drawn at x 296, and the outer half of an edge
                // stroke stays in the buffer.
                float drawOffset = paint.getStrokeWidth() / 2;

                Matrix m = new Matrix();
                m.setTranslate(-visibleRect.left + drawOffset, -visibleRect.top + drawOffset);
                clonedPath.transform(m);

                renderingBufferCanvas.drawPath(clonedPath, paint);

                canvas.drawBitmap(renderingBuffer, visibleRect.left - drawOffset, visibleRect.top - drawOffset, null);

                Log.d("MapPathView", "drawing Bitmap");
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The zoom is taken from a MarkerLayout parent before sizing, so the measured size matches
        // the current scale; with any other parent the last zoomScale is kept.
        if (getParent() instanceof MarkerLayout) {
            MarkerLayout markerLayout = (MarkerLayout) getParent();
            setZoomScale(markerLayout.getScale());
        }

        Size size = getMapObject().getSize();
        if (size != null) {
            // Scaled size plus 10 pixels, truncated: width 120 at zoom 1.5 measures 190. With no
            // size, super's measurement stands.
            int w = Float.valueOf(size.width * this.zoomScale).intValue() + 10;
            int h = Float.valueOf(size.height * this.zoomScale).intValue() + 10;
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Rebuilt only when the bounds changed and a path exists, picking up the zoomScale set
        // during onMeasure.
        if (changed && preparedPathsByZoomScale != null && !preparedPathsByZoomScale.isEmpty()) {
            prepareScaledPath();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Log.d("MapPathView", "MapPathView - onDraw");

        ViewGroup parentView = (ViewGroup) getParent();
        if (parentView != null) {
            // Lets strokes that extend past this view's measured bounds show instead of being
            // clipped by the parent.
            parentView.setClipChildren(false);
        }

        if (preparedScaledPath != null) {
            // Paints are rebuilt on every draw so stroke widths and dashes follow the current
            // zoomScale and style; fill is drawn before stroke so the stroke stays on top.
            preparePaint();

            if (preparedFillPaint != null) {
                drawPath(preparedScaledPath, preparedFillPaint, canvas);
            }
            if (preparedStrokePaint != null) {
                drawPath(preparedScaledPath, preparedStrokePaint, canvas);
            }
        }


    }

    /**
     * Unscaled path chosen for the current zoom, not preparedScaledPath.
     */
    public Path getPath() {
        return getPathForZoomScale(zoomScale);
    }

    public Point getSelectionPoint() {
        // A new point, so the object's own origin is not moved.
        Point mo = new Point(getMapObject().getOrigin().getX(), getMapObject().getOrigin().getY());

        if (preparedPathsByZoomScale != null) {
            // The midpoint is measured along the unscaled path and added to the origin: a straight
            // segment from (0, 0) to (100, 0) yields origin plus (50, 0). Without prepared paths,
            // the origin itself is returned.
            Path path = getPathForZoomScale(zoomScale);

            PathMeasure measure = new PathMeasure(path, false);

            float[] pos = new float[2];

            // position at the middle of the path
            measure.getPosTan(measure.getLength() * 0.5f, pos, null);

            mo.setX(mo.getX() + pos[0]);
            mo.setY(mo.getY() + pos[1]);
        }

        return mo;
    }

    @Override
    public void recycle() {
    }

    @Override
    public com.raldelio.ondagocommon.model.Rect getUnscaledBounds() {
        MapObject object = getMapObject();
        if (object != null) {
            // Built from the object's origin and size without zoomScale; with no object, an
            // all-zero rect is returned.
            return com.raldelio.ondagocommon.model.Rect.create(object.getOrigin(), object.getSize());
        }
        return new com.raldelio.ondagocommon.model.Rect(0.0, 0.0, 0.0, 0.0);
    }

    @Override
    public void setOccludable(boolean isOccludable) {

    }
}
