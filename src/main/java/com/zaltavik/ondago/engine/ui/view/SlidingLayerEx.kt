/*
 * Extends the library SlidingLayer to filter touches by drag direction, to block closing when
 * needed, and to tell listeners when an open or preview state came from the user's drag. The base
 * class reports to one internal forwarder installed in setup, and that forwarder calls the
 * caller's listener, which is stored separately. onInterceptTouchEvent passes a move to the base
 * class only when it is long and steep enough along the layer's axis. onTouchEvent records whether
 * a finger is down and whether a move reached the base class. The open and preview callbacks read
 * those flags to choose the plain or the ByDragging notification.
 */
package com.zaltavik.ondago.engine.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent

import com.wunderlist.slidinglayer.SlidingLayer

import kotlin.math.abs

class SlidingLayerEx: SlidingLayer {

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    /**
     * The caller's listener, which receives events only through the forwarder set in setup.
     */
    private var listener: OnInteractListener?=null
    private var touchInteractionEnabled = true
    /**
     * True from ACTION_DOWN, or from a move passed to the base class, until ACTION_UP or
     * ACTION_CANCEL.
     */
    private var touchDown = false
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var dragging = false
    /**
     * Set once a move reaches the base class, and cleared after a ByDragging callback or when an
     * open or preview starts with no finger down.
     */
    private var dragged = false
    // SlidingLayer stick-to values: -1 right, -2 left, -3 top, -4 bottom
    private var screenSide = -4
    /**
     * When false, close events are not passed on, and the layer is sent back to preview instead.
     */
    var canClose = true

    companion object {
        /**
         * Minimum travel in raw pixels from the down point before a move can be handed to the base
         * class for interception.
         */
        const val TOUCH_SLOP = 50f
    }

    private fun setup() {
        // Calls the base setter directly, because the override below only stores the caller's
        // listener.
        super.setOnInteractListener(object : OnInteractListener {
            override fun onOpen() {
                // An open that starts with no finger down was not driven by touch, so an earlier
                // drag must not be credited to it.
                if (!touchDown) dragged = false
                listener?.onOpen()
            }

            override fun onClose() {
                if (canClose)
                    listener?.onClose()
                else {
                    openPreview(true)
                }
            }

            override fun onOpened() {
                // The ByDragging call is made only when the listener also implements
                // OnInteractListenerEx, and dragged is reset so a later open is not reported as
                // dragged.
                listener?.run {
                    onOpened()
                    Log.d("SlidingLayerEx", "onOpened")
                    if (dragged) {
                        (this as? OnInteractListenerEx)?.onOpenedByDragging()
                        dragged = false
                    }
                }
            }

            override fun onClosed() {
                if (canClose)
                    listener?.onClosed()
                else {
                    openPreview(true)
                }
            }

            override fun onShowPreview() {
                if (!touchDown) dragged = false
                listener?.onShowPreview()
            }

            override fun onPreviewShowed() {
                listener?.run {
                    onPreviewShowed()
                    Log.d("SlidingLayerEx", "onPreviewShowed")
                    if (dragged) {
                        (this as? OnInteractListenerEx)?.onPreviewShowedByDragging()
                        dragged = false
                    }
                }
            }
        })
    }

    /**
     * Does not reach the base class, so the forwarder from setup stays installed while the
     * listener is swapped or cleared.
     */
    override fun setOnInteractListener(listener: OnInteractListener?) {
        this.listener = listener
    }

    fun setTouchInteractionEnabled(enabled: Boolean) {
        touchInteractionEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!touchInteractionEnabled || ev == null)
            return false

        // Masking strips the pointer index bits so the action can be compared with the plain
        // constants.
        return when (ev.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.rawX
                touchDownY = ev.rawY
                return super.onInterceptTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                val x = ev.rawX
                val y = ev.rawY
                val horizontalDiff = abs(x - touchDownX)
                val verticalDiff = abs(y - touchDownY)
                // Example: stuck to -1 with a move of 80 px across and 20 px down, 80 exceeds both
                // 50 and 20, so the base class may intercept. A move of 40 px in either direction
                // stays with the child.
                val canHorizontal = horizontalDiff > TOUCH_SLOP && horizontalDiff > verticalDiff
                        && canSlideHorizontally()
                val canVertical = verticalDiff > TOUCH_SLOP && verticalDiff > horizontalDiff
                        && canSlideVertically()
                dragging = true
                return if (canHorizontal || canVertical)
                    super.onInterceptTouchEvent(ev)
                else
                    false
            }
            else -> {
                // Up, cancel and other actions reset the down point, so a move that arrives
                // without a fresh down is measured from zero.
                touchDownX = 0f
                touchDownY = 0f
                dragging = false
                super.onInterceptTouchEvent(ev)
            }
        }

    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // With touch disabled, moves are always swallowed, and other events are swallowed unless
        // ev.y lies above -scrollY. Example: with scrollY -200, a down at y 150 reaches the base
        // class, but a down at y 250 is consumed.
        val result = if (!touchInteractionEnabled && !(ev.y < -scrollY) || !touchInteractionEnabled && ev.action == MotionEvent.ACTION_MOVE)
            true
        else {
            if (ev.action == MotionEvent.ACTION_MOVE) {
                dragged = true
                touchDown = true
            }
            super.onTouchEvent(ev)
        }
        // Down and up state is updated only after super has handled the event.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown = true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchDown = false
            }
        }
        return result
    }

    override fun setStickTo(screenSide: Int) {
        // Stored because canSlideHorizontally and canSlideVertically read the side from this
        // field.
        this.screenSide = screenSide
        super.setStickTo(screenSide)
    }

    private fun canSlideHorizontally(): Boolean {
        return screenSide == -2 || screenSide == -1
    }

    private fun canSlideVertically(): Boolean {
        return screenSide == -3 || screenSide == -4
    }

    /**
     * Listeners that implement this also get the ByDragging callbacks; any other listener gets
     * only the base ones.
     */
    interface OnInteractListenerEx : SlidingLayer.OnInteractListener {
        fun onOpenedByDragging()
        fun onPreviewShowedByDragging()
    }
}
