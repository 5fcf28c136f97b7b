/*
 * Lets a tap on a SwipeRevealLayout act as a click while other touches still reach the base class.
 * A GestureDetectorCompat, built in every constructor, flags flings and scrolls seen since the
 * last down. onSingleTapUp is the only callback here that returns true, so the detector reports a
 * handled event on a single tap up. onTouchEvent then calls performClick and consumes the event if
 * no fling or scroll was flagged. Otherwise the event goes on to the base class.
 */
package com.zaltavik.ondago.engine.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.core.view.GestureDetectorCompat

import com.chauthai.swipereveallayout.SwipeRevealLayout

class SwipeRevealLayoutEx : SwipeRevealLayout {
    constructor(ctx: Context) : super(ctx) {
        setup(ctx)
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        setup(ctx)
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        setup(ctx)
    }

    /**
     * Assigned by setup in every constructor, so it is set before any touch arrives.
     */
    private lateinit var gestureDetector: GestureDetectorCompat
    private var down = false
    private var flinging = false
    private var scrolling = false

    private fun setup(ctx: Context) {
        gestureDetector = GestureDetectorCompat(ctx, object : GestureDetector.OnGestureListener {
            override fun onLongPress(ev: MotionEvent) {}

            override fun onShowPress(ev: MotionEvent) {}

            override fun onSingleTapUp(ev: MotionEvent): Boolean {
                return true
            }

            // Starts each gesture with cleared flags and returns false, leaving the down event to
            // the base class.
            override fun onDown(ev: MotionEvent): Boolean {
                down = true
                flinging = false
                scrolling = false
                return false
            }

            override fun onFling(ev1: MotionEvent?, ev2: MotionEvent, vX: Float, vY: Float): Boolean {
                flinging = true
                return false
            }

            override fun onScroll(ev1: MotionEvent?, ev2: MotionEvent, dX: Float, dY: Float): Boolean {
                scrolling = true
                return false
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (gestureDetector.onTouchEvent(ev)) {
            val isClickEvent = !flinging && !scrolling
            // The flags are cleared before any click, so the next gesture starts fresh. A tap
            // consumed here never reaches the base class.
            down = false
            flinging = false
            scrolling = false
            if (isClickEvent) {
                performClick()
                return true
            }
        }

        // After a fling the flags are reset, but the event still goes to super.
        if (flinging) {
            down = false
            flinging = false
            scrolling = false
        }
        return super.onTouchEvent(ev)
    }
}
