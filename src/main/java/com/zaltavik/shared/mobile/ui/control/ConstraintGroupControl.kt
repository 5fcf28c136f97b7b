/*
 * Keeps an ordered list of child controls next to a constraint-layout group. It adds each child's
 * view to the group and removes all the children together.
 */
package com.zaltavik.shared.mobile.ui.control

import androidx.constraintlayout.widget.Group

class ConstraintGroupControl(control: Group?) : GroupControl(control) {
    override val control: Group? = control
    /**
     * Returns a copy, so callers cannot change the tracked list.
     */
    override val children: List<NativeControl>
        get() = childControls.toList()

    private val childControls = mutableListOf<NativeControl>()

    override fun addChild(control: NativeControl) {
        control.controlView?.let {
            this.control?.addView(it)
        }
        childControls.add(control)
    }

    override fun removeAllChildren() {
        // Iterates over a copy because removing from the list being iterated would throw.
        childControls.toList().forEach {
            it.controlView?.let { control ->
                this.control?.removeView(control)
            }
            childControls.remove(it)
        }
    }
}
