/*
 * Busy indicator made of an outer arc that keeps turning and an inner arc. The inner arc either
 * turns the other way or, once a progress value is set, sweeps in proportion to it. Message,
 * sub-message and percentage labels are added as children only on the first call to their setter,
 * so their null checks decide what is measured, laid out and drawn. Each onDraw posts a tick that
 * advances the angles and invalidates, which drives the animation.
 */
package com.zaltavik.ondago.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoadingIndicator extends ViewGroup {

    // Paint attributes
    private static final int ACTIVITY_CIRCLE_COLOR = Color.parseColor("#CCCCCC");
    private static final int PROGRESS_CIRCLE_COLOR = Color.parseColor("#999999");
    private static final int MESSAGE_LABEL_COLOR = Color.parseColor("#999999");
    private static final int SUB_MESSAGE_LABEL_COLOR = Color.parseColor("#AAAAAA");
    private static final int PROGRESS_LABEL_COLOR = Color.parseColor("#999999");
    /**
     * Radii, stroke widths, margins and minimum sizes are raw pixels used directly in layout and
     * drawing. Angles are degrees, and speeds are degrees added per tick.
     */
    private static final int ACTIVITY_CIRCLE_RADIUS = 100;
    private static final int ACTIVITY_CIRCLE_ARC_ANGLE = 250;
    /**
     * At 2 degrees per tick of about 16 ms, the outer arc turns once every 180 ticks, roughly 2.9
     * seconds. The negative inner speed turns the other way and completes a turn in 72 ticks.
     */
    private static final int ACTIVITY_CIRCLE_ANIMATION_SPEED = 2;
    private static final int ACTIVITY_CIRCLE_STROKE_WIDTH = 20;
    private static final int PROGRESS_CIRCLE_RADIUS = 80;
    private static final int PROGRESS_CIRCLE_ARC_ANGLE = 100;
    private static final int PROGRESS_CIRCLE_ANIMATION_SPEED = -5;
    private static final int PROGRESS_CIRCLE_STROKE_WIDTH = 10;
    /**
     * Font sizes go to TextView.setTextSize(float), which reads them as scaled pixels, unlike the
     * pixel values around them.
     */
    private static final int MESSAGE_LABEL_FONT_SIZE = 16;
    private static final int SUB_MESSAGE_LABEL_FONT_SIZE = 14;
    private static final int PROGRESS_LABEL_FONT_SIZE = 18;
    private static final int MESSAGE_LABEL_TOP_MARGIN = 30;
    private static final int SUB_MESSAGE_LABEL_TOP_MARGIN = 10;
    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;

    private TextView messageLabel;
    private TextView subMessageLabel;
    private TextView progressLabel;
    private int activityCircleStartAngle = 0;
    private int progressCircleStartAngle = 0;
    /**
     * Fraction of completion, 0 while indeterminate. It is multiplied by 100 for the label and by
     * 360 for the arc sweep.
     */
    private float progress;

    public LoadingIndicator(Context context) {
        super(context);
        prepare();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare();
    }

    private void prepare() {
        // ViewGroups skip onDraw by default. Without this call the arcs would never be drawn, and
        // the animation loop started from onDraw would never run.
        setWillNotDraw(false);
    }

    private void createMessageLabel() {
        messageLabel = new TextView(getContext());
        messageLabel.setTextColor(MESSAGE_LABEL_COLOR);
        messageLabel.setTextSize(MESSAGE_LABEL_FONT_SIZE);
        addView(messageLabel);
    }

    private void createSubMessageLabel() {
        subMessageLabel = new TextView(getContext());
        subMessageLabel.setTextColor(SUB_MESSAGE_LABEL_COLOR);
        subMessageLabel.setTextSize(SUB_MESSAGE_LABEL_FONT_SIZE);
        addView(subMessageLabel);
    }

    private void createProgressLabel() {
        progressLabel = new TextView(getContext());
        progressLabel.setTextColor(PROGRESS_LABEL_COLOR);
        progressLabel.setTextSize(PROGRESS_LABEL_FONT_SIZE);
        progressLabel.setTypeface(Typeface.DEFAULT_BOLD);
        addView(progressLabel);
    }

    /**
     * Removing the label also switches onDraw back to the turning indeterminate arc, because
     * drawing checks progressLabel for null.
     */
    private void removeProgressLabel() {
        removeView(progressLabel);
        progressLabel = null;
    }

    public CharSequence getMessage() {
        if (messageLabel != null) {
            return messageLabel.getText();
        }

        return null;
    }

    public void setMessage(CharSequence message) {
        if (messageLabel == null) {
            createMessageLabel();
        }

        messageLabel.setText(message);
    }

    public CharSequence getSubMessage() {
        if (subMessageLabel != null) {
            return subMessageLabel.getText();
        }

        return null;
    }

    public void setSubMessage(CharSequence subMessage) {
        if (subMessageLabel == null) {
            createSubMessageLabel();
        }

        subMessageLabel.setText(subMessage);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Zero or more selects determinate mode. For example, 0.425 becomes round(42.5) = 43, so the
     * label reads "43 %". A negative value resets progress to 0 and drops the label.
     */
    public void setProgress(float progress) {
        if (progress >= 0) {
            if (progressLabel == null) {
                createProgressLabel();
            }

            this.progress = progress;
            String progressText = String.format("%d %%", Math.round(progress * 100));
            progressLabel.setText(progressText);
        } else {
            this.progress = 0;
            removeProgressLabel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int idealWidth = MIN_WIDTH;
        int idealHeight = MIN_HEIGHT;

        if (messageLabel != null) {
            measureChild(messageLabel, widthMeasureSpec, heightMeasureSpec);
            int messageLabelWidth = messageLabel.getMeasuredWidth();
            int messageLabelHeight = messageLabel.getMeasuredHeight();
            // The message widens the view by 40 px beyond the wider of itself and the minimum: a
            // 150 px label gives max(200, 150) + 40 = 240. The height becomes 40 + 200 + 30 + the
            // label height.
            idealWidth = Math.max(idealWidth, messageLabelWidth) + 40;
            idealHeight = (ACTIVITY_CIRCLE_STROKE_WIDTH * 2) + (ACTIVITY_CIRCLE_RADIUS * 2) + MESSAGE_LABEL_TOP_MARGIN + messageLabelHeight;
        }

        if (subMessageLabel != null) {
            measureChild(subMessageLabel, widthMeasureSpec, heightMeasureSpec);
            int subMessageLabelWidth = subMessageLabel.getMeasuredWidth();
            int subMessageLabelHeight = subMessageLabel.getMeasuredHeight();
            // The sub-message can only widen the view to its own width, with no padding. It adds
            // its height plus a 10 px margin to the running total.
            idealWidth = Math.max(idealWidth, subMessageLabelWidth);
            idealHeight = idealHeight + subMessageLabelHeight + SUB_MESSAGE_LABEL_TOP_MARGIN;
        }

        if (progressLabel != null) {
            // The percentage label is measured only so onLayout knows its size. It sits inside the
            // circle and does not change the ideal size.
            measureChild(progressLabel, widthMeasureSpec, heightMeasureSpec);
        }

        // resolveSize keeps the ideal size unless the parent's spec imposes an exact size or a
        // smaller maximum.
        setMeasuredDimension(resolveSize(idealWidth, widthMeasureSpec), resolveSize(idealHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (messageLabel != null) {
            int messageLabelLeft = (getMeasuredWidth() / 2) - (messageLabel.getMeasuredWidth() / 2);
            // Top = 20 + 200 + 30 = 250, which places the message below the outer circle. Every
            // label is centred horizontally from its measured width.
            int messageLabelTop = ACTIVITY_CIRCLE_STROKE_WIDTH + (ACTIVITY_CIRCLE_RADIUS * 2) + MESSAGE_LABEL_TOP_MARGIN;
            int messageLabelRight = messageLabelLeft + messageLabel.getMeasuredWidth();
            int messageLabelBottom = messageLabelTop + messageLabel.getMeasuredHeight();
            messageLabel.layout(messageLabelLeft, messageLabelTop, messageLabelRight, messageLabelBottom);


            // The sub-message is positioned only inside this branch, 10 px under the message's
            // bottom, so it is laid out only when a message label exists.
            if (subMessageLabel != null) {
                int subMessageLabelLeft = (getMeasuredWidth() / 2) - (subMessageLabel.getMeasuredWidth() / 2);
                int subMessageLabelTop = messageLabel.getBottom() + SUB_MESSAGE_LABEL_TOP_MARGIN;
                int subMessageLabelRight = subMessageLabelLeft + subMessageLabel.getMeasuredWidth();
                int subMessageLabelBottom = subMessageLabelTop + subMessageLabel.getMeasuredHeight();
                subMessageLabel.layout(subMessageLabelLeft, subMessageLabelTop, subMessageLabelRight, subMessageLabelBottom);
            }
        }

        if (progressLabel != null) {
            int progressTextLabelLeft = (getMeasuredWidth() / 2) - (progressLabel.getMeasuredWidth() / 2);
            // The percentage text's vertical centre lies at 80 + 20 = 100 px from the top, inside
            // the inner circle.
            int progressTextLabelTop = PROGRESS_CIRCLE_RADIUS + ACTIVITY_CIRCLE_STROKE_WIDTH - (progressLabel.getMeasuredHeight() / 2);
            int progressTextLabelRight = progressTextLabelLeft + progressLabel.getMeasuredWidth();
            int progressTextLabelBottom = progressTextLabelTop + progressLabel.getMeasuredHeight();
            progressLabel.layout(progressTextLabelLeft, progressTextLabelTop, progressTextLabelRight, progressTextLabelBottom);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Both arcs are centred on the canvas width and vertically at y = 120: the outer rectangle
        // spans 20 to 220 and the inner one 40 to 200.
        int centerX = canvas.getWidth() / 2;

        // Draw activity circle
        Paint activityPaint = new Paint();
        activityPaint.setStyle(Paint.Style.STROKE);
        activityPaint.setColor(ACTIVITY_CIRCLE_COLOR);
        activityPaint.setStrokeWidth(ACTIVITY_CIRCLE_STROKE_WIDTH);
        RectF activityArcRect = new RectF(centerX - ACTIVITY_CIRCLE_RADIUS, ACTIVITY_CIRCLE_STROKE_WIDTH, centerX + ACTIVITY_CIRCLE_RADIUS, ACTIVITY_CIRCLE_STROKE_WIDTH + (ACTIVITY_CIRCLE_RADIUS * 2));
        canvas.drawArc(activityArcRect, activityCircleStartAngle, ACTIVITY_CIRCLE_ARC_ANGLE, false, activityPaint);

        // Draw progress circle
        Paint progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(PROGRESS_CIRCLE_COLOR);
        progressPaint.setStrokeWidth(PROGRESS_CIRCLE_STROKE_WIDTH);
        RectF progressArcRect = new RectF(centerX - PROGRESS_CIRCLE_RADIUS, (ACTIVITY_CIRCLE_STROKE_WIDTH * 2), centerX + PROGRESS_CIRCLE_RADIUS, (ACTIVITY_CIRCLE_STROKE_WIDTH * 2) + (PROGRESS_CIRCLE_RADIUS * 2));

        if (progressLabel != null) {
            // The determinate arc starts at 0 degrees, the 3 o'clock position, and sweeps
            // clockwise without rotating. For example, progress 0.25 sweeps 90 degrees.
            float progressArcAngle = 360 * progress;
            canvas.drawArc(progressArcRect, 0, progressArcAngle, false, progressPaint);
        } else {
            canvas.drawArc(progressArcRect, progressCircleStartAngle, PROGRESS_CIRCLE_ARC_ANGLE, false, progressPaint);
        }

        // Each draw schedules one tick 1000 / 60 = 16 ms later, using integer division. The tick
        // advances the angles and invalidates, which causes the next draw.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                activityCircleStartAngle = activityCircleStartAngle + ACTIVITY_CIRCLE_ANIMATION_SPEED;
                // Steps of 2 from 0 land exactly on 360, so equality is enough for the wrap. The
                // speed must divide 360 for this reset to fire.
                if (activityCircleStartAngle == 360) {
                    activityCircleStartAngle = 0;
                }

                if (progressLabel == null) {
                    progressCircleStartAngle = progressCircleStartAngle + PROGRESS_CIRCLE_ANIMATION_SPEED;
                    // The inner angle falls by 5 per tick and resets once it reaches -360, after
                    // 72 ticks.
                    if (progressCircleStartAngle <= -360) {
                        progressCircleStartAngle = 0;
                    }
                }

                invalidate();
            }
        }, 1000 / 60);
    }
}
