/*
 * Declares a control that holds child controls and accepts new ones.
 */
package com.zaltavik.shared.mobile.ui.control

interface ContainerControl {
    val children: List<NativeControl>

    fun addChild(control: NativeControl)
}
