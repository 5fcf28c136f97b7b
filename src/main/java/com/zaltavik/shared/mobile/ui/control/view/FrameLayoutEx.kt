/*
 * A FrameLayout that tells an optional listener whenever a touch event passes through its
 * intercept step. It then returns the default interception result, so child views still receive
 * their touches.
 */
package com.zaltavik.shared.mobile.ui.control.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class FrameLayoutEx : FrameLayout {
    private var listener: FrameOnTouchListener? = null

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    /**
     * Called during dispatch before children get the event, unless a child disallows interception;
     * the listener receives no event details.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (listener != null) {
            listener!!.onTouch()
        }
        return super.onInterceptTouchEvent(ev)
    }

    fun setOnTouchListener(listener: FrameOnTouchListener?) {
        this.listener = listener
    }

    interface FrameOnTouchListener {
        fun onTouch()
    }
}
