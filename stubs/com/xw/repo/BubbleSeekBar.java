// Stand-in for BubbleSeekBar (com.xw.repo:bubbleseekbar), which no registry here serves: a horizontal seek bar
// between min and max (optionally moving by sections), drawn as a track, the covered part of the track and a
// thumb; while the thumb is dragged, a bubble above it shows the value. Listeners hear every change
// (fromUser false for setProgress), the value at ACTION_UP and the final value.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BubbleSeekBar extends View {

    private static final int TRACK_COLOR = 0xFFBDBDBD;
    private static final int SECOND_TRACK_COLOR = 0xFF3F51B5;
    private static final int BUBBLE_TEXT_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float trackSize;
    private final float secondTrackSize;
    private final float thumbRadius;
    private final float thumbRadiusOnDragging;
    private final float bubbleRadius;

    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private int sectionCount = 10;
    private boolean seekBySection;
    private boolean dragging;
    private OnProgressChangedListener progressListener;
    private BubbleConfigBuilder configBuilder;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        trackSize = 2 * density;
        secondTrackSize = 4 * density;
        thumbRadius = 8 * density;
        thumbRadiusOnDragging = 12 * density;
        bubbleRadius = 14 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
    }

    /** The configuration, starting from the current values; call build() on it to apply. */
    public BubbleConfigBuilder getConfigBuilder() {
        if (configBuilder == null) {
            configBuilder = new BubbleConfigBuilder(this);
        }
        configBuilder.min = min;
        configBuilder.max = max;
        configBuilder.progress = progress;
        configBuilder.sectionCount = sectionCount;
        configBuilder.seekBySection = seekBySection;
        return configBuilder;
    }

    void config(BubbleConfigBuilder builder) {
        min = builder.min;
        max = builder.max;
        if (min > max) {
            float tmp = max;
            max = min;
            min = tmp;
        }
        sectionCount = builder.sectionCount <= 0 ? 10 : builder.sectionCount;
        seekBySection = builder.seekBySection;
        progress = constrain(builder.progress);
        requestLayout();
        invalidate();
    }

    public OnProgressChangedListener getOnProgressChangedListener() {
        return progressListener;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        this.progressListener = onProgressChangedListener;
    }

    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(int progress) {
        this.progress = constrain(progress);
        if (progressListener != null) {
            progressListener.onProgressChanged(this, getProgress(), this.progress, false);
            progressListener.getProgressOnFinally(this, getProgress(), this.progress, false);
        }
        invalidate();
    }

    private float constrain(float value) {
        float constrained = Math.max(min, Math.min(max, value));
        if (seekBySection && max > min) {
            float sectionValue = (max - min) / sectionCount;
            constrained = min + Math.round((constrained - min) / sectionValue) * sectionValue;
        }
        return constrained;
    }

    private float getTrackLeft() {
        return getPaddingLeft() + thumbRadiusOnDragging;
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - thumbRadiusOnDragging;
    }

    private float getThumbX() {
        float fraction = max > min ? (progress - min) / (max - min) : 0;
        return getTrackLeft() + fraction * (getTrackRight() - getTrackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadiusOnDragging * 2 + bubbleRadius * 2 + getPaddingTop() + getPaddingBottom());
        int width = (int) (180 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getTrackLeft();
        float right = getTrackRight();
        float centerY = getHeight() - getPaddingBottom() - thumbRadiusOnDragging;
        float thumbX = getThumbX();

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(TRACK_COLOR);
        paint.setStrokeWidth(trackSize);
        canvas.drawLine(thumbX, centerY, right, centerY, paint);
        paint.setColor(isEnabled() ? SECOND_TRACK_COLOR : TRACK_COLOR);
        paint.setStrokeWidth(secondTrackSize);
        canvas.drawLine(left, centerY, thumbX, centerY, paint);

        paint.setStyle(Paint.Style.FILL);
        if (seekBySection) {
            float step = (right - left) / sectionCount;
            for (int i = 0; i <= sectionCount; i++) {
                float x = left + i * step;
                paint.setColor(x <= thumbX ? SECOND_TRACK_COLOR : TRACK_COLOR);
                canvas.drawCircle(x, centerY, secondTrackSize, paint);
            }
        }
        paint.setColor(isEnabled() ? SECOND_TRACK_COLOR : TRACK_COLOR);
        canvas.drawCircle(thumbX, centerY, dragging ? thumbRadiusOnDragging : thumbRadius, paint);

        if (dragging) {
            // The bubble is drawn inside this view's own bounds here, which is why onMeasure
            // reserves height for it, unlike the library, which shows the bubble in a separate
            // floating window above the seek bar.
            float bubbleY = centerY - thumbRadiusOnDragging - bubbleRadius;
            canvas.drawCircle(thumbX, bubbleY, bubbleRadius, paint);
            paint.setColor(BUBBLE_TEXT_COLOR);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(String.valueOf(getProgress()), thumbX, bubbleY - (metrics.ascent + metrics.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            // Any touch down on the bar starts a drag and moves the thumb to the touched point in
            // this stub, unlike the library, which by default starts a drag only when the touch
            // lands on the thumb and ignores touches elsewhere on the track.
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateFromTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    dragging = false;
                    if (progressListener != null) {
                        progressListener.getProgressOnActionUp(this, getProgress(), progress);
                        progressListener.getProgressOnFinally(this, getProgress(), progress, true);
                    }
                    invalidate();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(float x) {
        float left = getTrackLeft();
        float right = getTrackRight();
        float fraction = right > left ? (Math.max(left, Math.min(right, x)) - left) / (right - left) : 0;
        float newProgress = constrain(min + fraction * (max - min));
        boolean changed = newProgress != progress;
        progress = newProgress;
        if (changed && progressListener != null) {
            progressListener.onProgressChanged(this, getProgress(), progress, true);
        }
        invalidate();
    }

    public interface OnProgressChangedListener {

        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }
}
