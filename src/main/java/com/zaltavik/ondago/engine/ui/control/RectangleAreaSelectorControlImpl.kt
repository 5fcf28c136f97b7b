/*
 * Wraps a RectangleAreaSelectorView as a RectangleAreaSelectorControl. The init block registers
 * one selection listener on the view. It converts the android.graphics.Point corners into the
 * common Point model and forwards them to the current listener. The corner getters do not use the
 * last reported selection. They read the live positions of the drag-handle child views.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.View
import android.widget.ImageView

import com.raldelio.ondagocommon.model.Point
import com.raldelio.ondagocommon.ui.control.RectangleAreaSelectorControl
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.ui.control.view.RectangleAreaSelectorView

/**
 * Engine Mobile implementation of [RectangleAreaSelectorControl]
 */
class RectangleAreaSelectorControlImpl(private val view: RectangleAreaSelectorView) : BaseNativeControl(view), RectangleAreaSelectorControl {
    private var listener: RectangleAreaSelectorControl.RectangleAreaSelectorListener? = null
    private var id: String? = null

    init {
        // The listener is registered once. setListener and reset only change the forwarding
        // target.
        view.selectionChangedListener = (object : RectangleAreaSelectorView.OnSelectionChangedListener {
            override fun onSelectionChanged(topLeft: android.graphics.Point, bottomRight: android.graphics.Point) {
                listener?.handleSelectionChanged(
                    Point(topLeft.x, topLeft.y),
                    Point(bottomRight.x, bottomRight.y))
            }
        })
    }

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun hide(animated: Boolean) {
        view.visibility = View.GONE
    }

    override fun show(animated: Boolean) {
        view.visibility = View.VISIBLE
    }

    override fun setListener(listener: RectangleAreaSelectorControl.RectangleAreaSelectorListener?) {
        this.listener = listener
    }

    /**
     * Returns the handle view's left and top, which are relative to its parent.
     */
    override fun getTopLeft(): Point {
        val topLeftImageView = view.findViewById<ImageView>(R.id.top_left_drag_handle)
        return Point(topLeftImageView.left, topLeftImageView.top)
    }

    /**
     * The result is the top-left corner of the bottom-right handle view, not that view's right or
     * bottom edge.
     */
    override fun getBottomRight(): Point {
        val bottomRightImageView = view.findViewById<ImageView>(R.id.bottom_right_drag_handle)
        return Point(bottomRightImageView.left, bottomRightImageView.top)
    }

    override fun reset() {
        listener = null
    }
}
