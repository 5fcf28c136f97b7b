/*
 * FrameLayout that routes touch events through an optional gesture detector before its children
 * see them.
 */
package com.zaltavik.ondago.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

public class FrameLayoutEx extends FrameLayout {
    public FrameLayoutEx(Context context) {
        super(context);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private GestureDetectorCompat gestureDetector;

    public void setGestureDector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When a detector is set, its result replaces the default decision. Returning true
        // intercepts the stream, so the children receive a cancel and this layout handles the rest
        // of the gesture.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
