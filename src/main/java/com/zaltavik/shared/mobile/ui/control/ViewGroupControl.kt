/*
 * Wraps an Android ViewGroup so children are added by their native views and all removed in one
 * call; a null group makes both calls do nothing.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.ViewGroup

internal class ViewGroupControl(override val control: ViewGroup?) : GroupControl(control) {
    override
    fun addChild(control: NativeControl) {
        this.control?.addView(control.controlView)
    }

    override
    val children: List<NativeControl>
        get() {
            throw UnsupportedOperationException("Not implemented yet.")
        }

    override
    fun removeAllChildren() {
        control?.removeAllViews()
    }
}
