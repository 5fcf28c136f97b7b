/*
 * Hosts one page view at a time inside a FrameLayoutEx and forwards the frame's touch
 * notifications to an optional PageOnTouchListener. Both setContent and reset remove the current
 * page first.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View

import com.zaltavik.shared.mobile.screen.PageView
import com.zaltavik.shared.mobile.ui.control.view.FrameLayoutEx

class PageContainerControl(private val control: FrameLayoutEx) : NativeControl(control), FrameLayoutEx.FrameOnTouchListener {

    private var listener: PageOnTouchListener? = null

    fun setContent(view: PageView) {
        (view as? View)?.let {
            control.removeAllViews()
            control.addView(it)
        }
    }

    fun setOnTouchListener(listener: PageOnTouchListener?) {
        this.listener = listener
        if (listener != null) {
            // The casts choose the FrameLayoutEx.FrameOnTouchListener overload of
            // setOnTouchListener rather than the View.OnTouchListener one. Passing null detaches
            // the frame listener.
            control.setOnTouchListener(this as FrameLayoutEx.FrameOnTouchListener)
        }
        else {
            control.setOnTouchListener(null as FrameLayoutEx.FrameOnTouchListener?)
        }
    }

    override fun onTouch() {
        listener?.onTouch()
    }

    override fun reset() {
        control.removeAllViews()
    }

    interface PageOnTouchListener {
        fun onTouch()
    }
}
