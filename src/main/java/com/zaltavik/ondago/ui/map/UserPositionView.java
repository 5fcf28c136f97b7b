/*
 * Draws the user's position marker on the map at a fixed screen size: a fading ring that grows out
 * of a filled, outlined circle, plus an arrow turned to the current heading. setMapObject builds
 * the paints from the object's style, setHeading stores the angle, and onDraw renders one
 * animation frame. The first onDraw starts a Handler loop that invalidates the view about every 33
 * ms, so frameIndex steps through 60 frames; recycle clears the handler so the loop stops
 * reposting.
 */
package com.zaltavik.ondago.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;

import com.raldelio.ondagocommon.application.map.MapWidgetWithHeading;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Size;
import com.zaltavik.ondago.utils.GraphicsUtils;

public class UserPositionView extends BaseMapWidgetView implements MapWidgetWithHeading {

	/**
	 * Frames in one ring cycle; at 1000 / FPS = 33 ms per tick, 60 frames take about two seconds.
	 */
	static private final int FRAMES = 60;
	static private final int DURATION = 2;
	static private final int FPS = 30;

	private Paint wavePaint;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint headingFillPaint;
	private Paint headingStrokePaint;

	private int strokeWidth;
	private int frameIndex;
	private float heading;

	private Handler mHandler;

	public UserPositionView(Context context) {
		super(context);
	}

	@Override
	public void setMapObject(MapObject object) {
		super.setMapObject(object);
		// get a usable style
		MapStyle style = null;
		if (object.getStyle() != null) {
			style = object.getStyle().get(getOndagoEngine().settingsManager().getContentDisplayLanguage());
		}
		// Without a style for the content display language no paints are built, and the fields
		// keep whatever they held before.
		if (style == null) {
			return;
		}
		// create paints
		frameIndex = 0;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(GraphicsUtils.toIntColor(style.getFillColor()));
		fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokeWidth = style.getStrokeWidth();
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(GraphicsUtils.toIntColor(style.getStrokeColor()));
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		wavePaint = new Paint();
		wavePaint.setStyle(Paint.Style.FILL);
		wavePaint.setColor(GraphicsUtils.toIntColor(style.getFillColor()));
		wavePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		headingFillPaint = new Paint();
		headingFillPaint.setStyle(Paint.Style.FILL);
		headingFillPaint.setColor(GraphicsUtils.toIntColor(style.getFillColor()));
		headingFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		headingStrokePaint = new Paint();
		headingStrokePaint.setStyle(Paint.Style.STROKE);
		headingStrokePaint.setColor(GraphicsUtils.toIntColor(style.getStrokeColor()));
		// The arrow outline keeps a fixed 2-pixel width whatever the style's stroke width.
		headingStrokePaint.setStrokeWidth(2f);
		headingStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		invalidate();
	}

	@Override
	public void setZoomScale(float zoomScale) {
		// keep the same size, regardless of zoom
	}

	@Override
	public void setHeading(double heading, double accuracy) {
		// don't redraw if heading wasn't really changed
		if (heading >= 0 && this.heading != heading) {
				this.heading = (float)heading;
				invalidate();
		}
	}

	@Override
	public void recycle() {
		if (mHandler != null) {
			// kill old handler
			mHandler = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// what kind of size do we need
		Size size = this.getMapObject().getStyle().getDefaultValue().getSize();
		// compute rasterized size
		float scaleFactor = this.getContext().getResources().getDisplayMetrics().density;
		// The style's default size is in dp and is scaled by display density; for example 40 x 40
		// at density 2.0 measures 80 x 80 pixels.
		setMeasuredDimension(Float.valueOf(size.width*scaleFactor).intValue(), Float.valueOf(size.height*scaleFactor).intValue());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// increment frame index
		++frameIndex;
		// Keeps frameIndex in 1..FRAMES, so the ring restarts after its largest, fully transparent
		// frame.
		if (frameIndex > FRAMES) {
			frameIndex = 1;
		}
		// basic data
		float cx = getWidth() / 2;
		float cy = getHeight() / 2;
		float hsw = strokeWidth / 2;
		// The circle radius is a quarter of the view width, leaving room around it for the ring
		// and the arrow.
		float cr = (cx/2);

		// Alpha falls linearly from about 176 at frame 1 to 0 at frame 60; at frame 30 it is
		// round(255 * 0.35) = 89 while the ring radius is 1.75 * cr, reaching 2.5 * cr on the last
		// frame.
		int alpha = Math.round(255f*(0.7f - 0.7f * frameIndex / FRAMES));
		wavePaint.setAlpha(alpha);
		canvas.drawCircle(cx, cy, cr + cr * 1.5f * frameIndex / FRAMES, wavePaint);
		canvas.drawCircle(cx, cy, cr, fillPaint);
		// A stroke is centred on its circle, so drawing it at cr - hsw keeps the outline inside
		// the filled disc's edge.
		canvas.drawCircle(cx, cy, cr-hsw, strokePaint);
		// draw heading arrow above the circle, proportional to the view's half size
		float sx = getWidth() / 2;
		float sy = getHeight() / 2;
		float width = 0.72429f * sx;
		float height = 0.33752f * sy;
		float margin = 0.27571f * sx;
		float offset = 0.02262f * sy;
		float ox = -width + (width - margin)/2 + cx;
		// The arrow is laid out in fractions of the view's half width and height, centred
		// horizontally on cx and placed just above the circle, beyond the stroke and a 4-pixel
		// gap.
		float oy = -height + (height - offset)/2 + cy - cr - strokeWidth -4f;
		Path path = new Path();
		path.moveTo(ox+width, oy+height);
		path.cubicTo(ox+0.5f*sx, oy+0.26511f*sy, ox+0.44449f*sx, oy+0.25511f*sy, ox+margin, oy+height);
		path.lineTo(ox+0.5f*sx, oy+offset);
		path.lineTo(ox+width, oy+height);
		path.close();
		// rotate
		Matrix rotation = new Matrix();
		// Rotating about the view centre makes the arrow travel around the circle to point along
		// the heading rather than spin in place.
		rotation.setRotate(heading, cx, cy);
		path.transform(rotation);
		// draw
		canvas.drawPath(path, headingFillPaint);
		canvas.drawPath(path, headingStrokePaint);
		// avoid loosing the animation by looking for someone else
		// or creating a new handler
		if (mHandler == null) {
			mHandler = new Handler();
		}
		else {
			// Returning here keeps a single Runnable in the queue; without it every redraw would
			// start another loop.
			return;
		}
		// build runnable
		Runnable invalidateRunnable = new Runnable() {
			public void run() {
			UserPositionView.this.invalidate();
			// Reposting depends on mHandler, so recycle ends the loop by clearing that field.
			if (UserPositionView.this.mHandler != null) {
				// queue event again
				UserPositionView.this.mHandler.postDelayed(this, 1000 / FPS);
			}
			}
		};
		// queue
		mHandler.post(invalidateRunnable);
	}
}
