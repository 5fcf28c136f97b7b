/*
 * Custom-drawn button whose look is painted by OndagoUI.drawFrameButton from its text, colors,
 * corner radius, stroke width and a pressed flag. Construction installs internal touch and click
 * listeners on the base View that toggle the pressed flag and redraw. The public listener setters
 * only store the caller's listeners, so those internal ones stay in place and forward to them.
 * Corner radius and stroke width are kept in dp and scaled by screen density at draw time.
 */
package com.zaltavik.ondago.engine.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.OndagoUI;

public class FrameButton extends View {

    private String text            = "button";
    private int    color           = Color.BLACK;
    private int    backgroundColor= Color.argb(100, 0, 0, 0);      // Semi-transparent black.
    private int    cornerRadius   = 0;                             // 0dp
    private int    strokeWidth    = 2;                             // 2dp
    /**
     * True between a down event and the next up, cancel or click; read by onDraw to paint the
     * pressed state.
     */
    private boolean touched       = false;

    /**
     * Caller's listeners, kept here because the base View's listener slots hold the internal ones.
     */
    private OnClickListener onClickListener;
    private OnTouchListener onTouchListener;


    //======================== INITIALISATION ===================================

    public FrameButton(Context context) {
        super(context);
        initialize();
    }

    public FrameButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indices below are positions in the FrameButton styleable array; each default matches
        // the field initializer, and the finally block recycles the array even if a read throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrameButton, 0, 0);

        try {
            // getString returns null when the attribute is absent, which initialize() replaces
            // with the default text.
            text            = typedArray.getString(4);
            color           = typedArray.getColor(2, Color.BLACK);
            backgroundColor = typedArray.getColor(0, Color.argb(100, 0, 0, 0));
            cornerRadius    = typedArray.getInt(1, 0);
            strokeWidth     = typedArray.getInt(3, 2);
        } finally {
            typedArray.recycle();
        }
        initialize();
    }

    private void initialize(){
        if(text == null)
            text = "button";
        // Set through super because this class overrides setOnTouchListener to only store the
        // caller's listener.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Other actions, such as moves, leave the pressed flag unchanged.
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        FrameButton.this.touched = true;
                        FrameButton.this.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        FrameButton.this.touched = false;
                        FrameButton.this.invalidate();
                        break;
                    }
                }

                // A caller's listener makes this return true; without one, false lets the view's
                // own touch handling run, which is what turns a tap into a click.
                if(FrameButton.this.onTouchListener != null){
                    FrameButton.this.onTouchListener.onTouch(v, event);
                    return true;
                }


                return false;
            }
        });

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FrameButton.this.onClickListener != null)
                    onClickListener.onClick(v);
                touched = false;
                invalidate();
            }
        });
    }

    //===================== LISTENERS MANAGEMENT ================================

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Stored rather than passed to super, so the internal listener keeps tracking presses and
        // forwards events here.
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    //=========================== GETTERS and SETTERS ========================================

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    //======================= PAINTING =====================================================

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers the whole view in pixels.
        RectF rect = new RectF(0,0,getWidth(), getHeight());
        // Sizes are in dp; at density 2.0 a 2dp stroke becomes 4 pixels, and the fixed 17 passed
        // last becomes 34.
        float scale = getResources().getDisplayMetrics().density;

        OndagoUI.drawFrameButton(
                canvas,
                rect,
                this.color,
                this.backgroundColor,
                cornerRadius * scale,
                this.strokeWidth * scale,
                this.touched,
                this.text,
                scale * 17.0f
        );

    }
}
