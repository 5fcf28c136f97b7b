/*
 * Draws a fixed-size GPS status badge: a translucent dark background, the text "GPS", and then
 * either a row of five signal bars or a crossed circle. The outside code pushes a location
 * accuracy in through setGpsSignalPrecision. That call stores the value and requests a redraw, and
 * onDraw then maps the stored value to a bar count and colour in drawAccuracyBars. The paints are
 * built once in init, which the constructor calls before any drawing. Every size is a
 * density-independent constant multiplied by the display density.
 */
package com.zaltavik.ondago.ui.gps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * provides an indicator of gps standby or accuracy of provided location data
 */
public class GPSIndicator extends View {

    /**
     * These sizes are multiplied by the display density before use; with density 2 the view
     * measures 92x40 pixels and the text is 20 pixels tall.
     */
    private static final int WIDTH_IN_POINT = 46;
    private static final int HEIGHT_IN_POINT = 20;
    private static final int TEXT_SIZE_IN_POINT = 10;
    private static final int MARGIN_IN_POINT = 4;
    private static final int BAR_THICKNESS = 2;

    /**
     * The exact value 50000 selects the searching state in drawAccuracyBars, and because it is the
     * default, the badge shows the crossed circle until a precision is set.
     */
    private double gpsSignalPrecision = 50000;
    private float devicePixelDensity;

    private Paint gpsSearchPaint;
    private Paint goodSignalPaint; //accuracy <= 20m
    private Paint badSignalPaint; //accuracy > 20m
    private Paint inactiveBarPaint; //gray bar
    private Paint backgroundPaint;
    private Paint gpsTextPaint;
    private Paint noSignalPaint;

    public GPSIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init();
    }

    private void init() {
        devicePixelDensity = getResources().getDisplayMetrics().density;

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.argb(100, 0, 0, 0));

        goodSignalPaint = new Paint();
        goodSignalPaint.setStyle(Paint.Style.FILL);
        goodSignalPaint.setColor(Color.WHITE);
        // The stroke width is scaled by density so bars keep the same physical thickness on every
        // screen.
        goodSignalPaint.setStrokeWidth(BAR_THICKNESS * devicePixelDensity);

        badSignalPaint = new Paint();
        badSignalPaint.setStyle(Paint.Style.FILL);
        badSignalPaint.setColor(Color.RED);
        badSignalPaint.setStrokeWidth(BAR_THICKNESS * devicePixelDensity);

        noSignalPaint = new Paint();
        noSignalPaint.setStyle(Paint.Style.STROKE);
        noSignalPaint.setColor(Color.RED);
        noSignalPaint.setStrokeWidth(BAR_THICKNESS * devicePixelDensity);

        inactiveBarPaint = new Paint();
        inactiveBarPaint.setStyle(Paint.Style.STROKE);
        inactiveBarPaint.setColor(Color.argb(60, 255, 255, 255));
        inactiveBarPaint.setStrokeWidth(BAR_THICKNESS * devicePixelDensity);

        gpsTextPaint = new Paint();
        gpsTextPaint.setColor(Color.WHITE);
        gpsTextPaint.setTextSize(TEXT_SIZE_IN_POINT * devicePixelDensity);

        gpsSearchPaint = new Paint();
        gpsSearchPaint.setColor(Color.LTGRAY);
        gpsSearchPaint.setStyle(Paint.Style.STROKE);
        gpsSearchPaint.setStrokeWidth(BAR_THICKNESS * devicePixelDensity);
    }

    public double getGPSSignalPrecision() {
        return gpsSignalPrecision;
    }

    public void setGpsSignalPrecision(double gpsSignalPrecision) {
        // A redraw is requested only when the value actually changes, so repeated identical
        // updates cost nothing.
        if(gpsSignalPrecision != this.gpsSignalPrecision) {
            this.gpsSignalPrecision = gpsSignalPrecision;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are ignored, so the view keeps its fixed size whatever the layout asks
        // for.
        setMeasuredDimension(Math.round(WIDTH_IN_POINT * devicePixelDensity),Math.round(HEIGHT_IN_POINT * devicePixelDensity));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0,0, getMeasuredWidth(), getMeasuredHeight(), backgroundPaint);

        Rect gpsTextBounds = new Rect();
        // The text bounds are measured so the baseline sits at half the view height plus half the
        // text height, which centres "GPS" vertically.
        gpsTextPaint.getTextBounds("GPS", 0, 3, gpsTextBounds);
        canvas.drawText("GPS", MARGIN_IN_POINT * devicePixelDensity, getMeasuredHeight()/2 + gpsTextBounds.height()/2, gpsTextPaint);

        drawAccuracyBars(canvas);
    }

    private void drawAccuracyBars(Canvas canvas) {
        Paint activeBarPaint = null;
        int nbActiveBar = 0;

        double signalPrecision = gpsSignalPrecision;

        // The first matching threshold wins; for example 15 fails the 5 and 10 tests and passes
        // the 20 test, giving 3 white bars, while 30 gives 2 red bars.
        if (signalPrecision <= 5) {
            activeBarPaint = goodSignalPaint;
            nbActiveBar = 5;
        } else if (signalPrecision <= 10) {
            activeBarPaint = goodSignalPaint;
            nbActiveBar = 4;
        } else if (signalPrecision <= 20) {
            activeBarPaint = goodSignalPaint;
            nbActiveBar = 3;
        } else if (signalPrecision <= 50) {
            activeBarPaint = badSignalPaint;
            nbActiveBar = 2;
        } else if (signalPrecision < 50000) {
            activeBarPaint = badSignalPaint;
            nbActiveBar = 1;
        } else if(signalPrecision == 50000){
            activeBarPaint = gpsSearchPaint;
            nbActiveBar = -1;
        }

        if(activeBarPaint != null && nbActiveBar > 0) {
            Rect gpsTextBounds = new Rect();
            gpsTextPaint.getTextBounds("GPS", 0, 3, gpsTextBounds);

            // The bars span the text height plus 2 density units, split into five steps; bar i
            // rises (i+1) steps from the text baseline, so the fifth bar reaches the full height.
            float barsMaxHeight = 2 * devicePixelDensity + gpsTextBounds.height();
            float barsStartX = (4 + MARGIN_IN_POINT) * devicePixelDensity + gpsTextBounds.width();
            float barStartY = getMeasuredHeight() / 2 + gpsTextBounds.height() / 2;
            float barOffset = 3 * devicePixelDensity + BAR_THICKNESS;
            float barHeight = barsMaxHeight / 5;

            for (int i = 0; i < 5; i++) {

                // The first nbActiveBar bars use the active paint and the rest are drawn gray;
                // with 3 active, bars 0 to 2 are coloured and bars 3 and 4 are gray.
                if (i <= nbActiveBar - 1) {
                    //active bar
                    canvas.drawLine(barsStartX + i * barOffset, barStartY, barsStartX + i * barOffset,
                            barStartY - (i + 1) * barHeight, activeBarPaint);
                } else {
                    //inactive bar
                    canvas.drawLine(barsStartX + i * barOffset, barStartY, barsStartX + i * barOffset,
                            barStartY - (i + 1) * barHeight, inactiveBarPaint);
                }
            }
        } else {
            // The circle diameter is the view height minus 4 density units and the stroke width,
            // so the stroke stays inside the view; the circle is anchored near the right edge.
            float noSignalSurfaceSize = getMeasuredHeight() - 4 * devicePixelDensity - noSignalPaint.getStrokeWidth();
            float noSignalRadius = noSignalSurfaceSize / 2;

            float signalCircleCenterX = getMeasuredWidth() - 4 * devicePixelDensity - noSignalRadius - noSignalPaint.getStrokeWidth();
            float signalCircleCenterY = getMeasuredHeight()/ 2 ;
            canvas.drawCircle(signalCircleCenterX, signalCircleCenterY, noSignalRadius, noSignalPaint);

            // The slash runs from lower left to upper right across the circle and uses the same
            // red stroke paint.
            float slashStartX = getMeasuredWidth() - 4 * devicePixelDensity - noSignalRadius * 2;
            float slashStartY = getMeasuredHeight();
            float slashStopX = getMeasuredWidth() - 4 * devicePixelDensity - noSignalPaint.getStrokeWidth() - 4;
            float slashStopY = noSignalRadius / 2;
            canvas.drawLine(slashStartX, slashStartY - slashStopY, slashStopX, slashStopY, noSignalPaint);
        }

    }
}
