/*
 * Every constructor runs prepare, which sets the paints and installs the click handler that drives
 * the tap cycle. Status and texts are plain fields. setToggleStatus and setText both request a
 * layout as well as a redraw, because onMeasure sizes the view from the width of the text for the
 * current status plus the fixed track. onDraw right-aligns the track against the right padding and
 * puts the text just before it, so a wider view leaves free space on the left.
 */
package com.zaltavik.ondago.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

/**
 * Switch with a third, middle position (Mid: partly on). The thumb sits left for Off, in the
 * middle for Mid and right for On; the text of the current status is drawn before the track. A tap
 * turns On into Off and Off or Mid into On, then tells the listener, whose boolean is true when the
 * new status is On. Setting the status in code does not call the listener.
 */
public class ThreeStateSwitch extends View {

    /**
     * Hears status changes made by the user.
     */
    public interface OnToggleChangedListener {
        void onToggle(ThreeStateSwitchControl.ToggleStatus toggleStatus, boolean booleanToggleStatus);
    }

    private static final int TRACK_ON_COLOR = Color.parseColor("#4CAF50");
    private static final int TRACK_MID_COLOR = Color.parseColor("#A5D6A7");
    private static final int TRACK_OFF_COLOR = Color.parseColor("#BDBDBD");
    private static final int THUMB_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.parseColor("#757575");
    /**
     * Track size in dp, turned into pixels through dp() each time the view is measured and drawn.
     */
    private static final int TRACK_WIDTH_DP = 52;
    private static final int TRACK_HEIGHT_DP = 24;
    private static final int TEXT_MARGIN_DP = 8;
    private static final int TEXT_SIZE_SP = 12;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();

    private ThreeStateSwitchControl.ToggleStatus toggleStatus = ThreeStateSwitchControl.ToggleStatus.Off;
    private OnToggleChangedListener onToggleChangedListener;
    private String offText;
    private String midText;
    private String onText;

    public ThreeStateSwitch(Context context) {
        super(context);
        prepare();
    }

    public ThreeStateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepare();
    }

    public ThreeStateSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prepare();
    }

    private void prepare() {
        thumbPaint.setColor(THUMB_COLOR);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreeStateSwitchControl.ToggleStatus newStatus = toggleStatus == ThreeStateSwitchControl.ToggleStatus.On
                        ? ThreeStateSwitchControl.ToggleStatus.Off
                        : ThreeStateSwitchControl.ToggleStatus.On;
                // The status is stored before the listener runs, so a listener reading
                // getToggleStatus sees the new value.
                setToggleStatus(newStatus);
                if (onToggleChangedListener != null) {
                    onToggleChangedListener.onToggle(newStatus, newStatus == ThreeStateSwitchControl.ToggleStatus.On);
                }
            }
        });
    }

    public ThreeStateSwitchControl.ToggleStatus getToggleStatus() {
        return toggleStatus;
    }

    public void setToggleStatus(ThreeStateSwitchControl.ToggleStatus toggleStatus) {
        // null is stored as Off, so toggleStatus is never null and the switch statements in
        // currentText and onDraw cannot throw on it.
        this.toggleStatus = toggleStatus != null ? toggleStatus : ThreeStateSwitchControl.ToggleStatus.Off;
        // The text, and with it the measured width, can differ per status, so a status change
        // needs a new measure.
        requestLayout();
        invalidate();
    }

    public void setOnToggleChangedListener(OnToggleChangedListener onToggleChangedListener) {
        this.onToggleChangedListener = onToggleChangedListener;
    }

    public void setText(String offText, String midText, String onText) {
        this.offText = offText;
        this.midText = midText;
        this.onText = onText;
        requestLayout();
        invalidate();
    }

    private String currentText() {
        switch (toggleStatus) {
            case On:
                return onText;
            case Mid:
                return midText;
            default:
                return offText;
        }
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float textWidth() {
        String text = currentText();
        // A null or empty text takes no room and no margin. Otherwise the text is followed by
        // TEXT_MARGIN_DP of space before the track.
        return text != null && !text.isEmpty() ? textPaint.measureText(text) + dp(TEXT_MARGIN_DP) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2 with no text and no padding: the width is ceil(104) = 104 px, and
        // the height is the larger of 48 px and the font spacing.
        int desiredWidth = (int) Math.ceil(textWidth() + dp(TRACK_WIDTH_DP)) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(Math.max(dp(TRACK_HEIGHT_DP), textPaint.getFontSpacing())) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or smaller limit from the parent override the wanted size.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float trackWidth = dp(TRACK_WIDTH_DP);
        float trackHeight = dp(TRACK_HEIGHT_DP);
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;

        String text = currentText();
        if (text != null && !text.isEmpty()) {
            // textWidth includes the margin, so the text ends one margin before the track.
            float textX = right - trackWidth - textWidth();
            // ascent is negative, so subtracting the mean of descent and ascent centers the glyphs
            // vertically on centerY.
            float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, textX, textY, textPaint);
        }

        trackRect.set(right - trackWidth, centerY - trackHeight / 2f, right, centerY + trackHeight / 2f);
        switch (toggleStatus) {
            case On:
                trackPaint.setColor(TRACK_ON_COLOR);
                break;
            case Mid:
                trackPaint.setColor(TRACK_MID_COLOR);
                break;
            default:
                trackPaint.setColor(TRACK_OFF_COLOR);
                break;
        }
        // A disabled switch draws its track at 110 of 255 alpha, about 43 % opacity.
        trackPaint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(trackRect, trackHeight / 2f, trackHeight / 2f, trackPaint);

        // The thumb radius is 2 dp less than half the track height, leaving a 2 dp ring of track
        // around it.
        float thumbRadius = trackHeight / 2f - dp(2);
        float thumbCenterX;
        switch (toggleStatus) {
            case On:
                // The thumb centers sit half a track height in from either end, so at On and Off
                // the thumb stays 2 dp inside the track.
                thumbCenterX = trackRect.right - trackHeight / 2f;
                break;
            case Mid:
                thumbCenterX = trackRect.centerX();
                break;
            default:
                thumbCenterX = trackRect.left + trackHeight / 2f;
                break;
        }
        canvas.drawCircle(thumbCenterX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch consumes no touches, so the click handler never runs.
        if (!isEnabled()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
