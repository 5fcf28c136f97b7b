/*
 * Adapts a LinearLayout to LinearLayoutControl. Orientation, visibility and adding or removing
 * children are mapped onto the wrapped layout.
 */
package com.zaltavik.ondago.engine.ui.control

import android.view.View
import android.widget.LinearLayout

import com.raldelio.ondagocommon.ui.control.LinearLayoutControl
import com.raldelio.ondagocommon.ui.control.NativeControl

class LinearLayoutControlImpl(val control: LinearLayout) : BaseNativeControl(control), LinearLayoutControl {
    private var spacing = 0
    private var id: String? = null

    override fun getId(): String? {
        return id
    }

    override fun setId(id: String?) {
        this.id = id
    }

    override fun show(animated: Boolean) {
        control.visibility = View.VISIBLE
    }

    override fun hide(animated: Boolean) {
        control.visibility = View.GONE
    }

    override fun reset() {
    }

    override fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    override fun setOrientation(orientation: LinearLayoutControl.Orientation?) {
        // Any value other than HORIZONTAL, null included, gives a vertical layout.
        control.orientation = if (orientation == LinearLayoutControl.Orientation.HORIZONTAL) {
            LinearLayout.HORIZONTAL
        } else {
            LinearLayout.VERTICAL
        }
    }

    override fun addControl(control: NativeControl?) {
        // Only a BaseNativeControl exposes a controlView that can be attached. Other NativeControl
        // types are ignored without error, and removeControl treats them the same way.
        if(control is BaseNativeControl) {
            this.control.addView(control.controlView)
        }
    }

    override fun removeControl(control: NativeControl?) {
        if(control is BaseNativeControl) {
            this.control.removeView(control.controlView)
        }
    }

    /**
     * Both GONE, as set by hide, and INVISIBLE report false.
     */
    override fun isVisible(): Boolean {
        return control.visibility == View.VISIBLE
    }
}
