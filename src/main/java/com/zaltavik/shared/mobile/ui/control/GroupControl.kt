/*
 * Base for container controls that can also remove all their children.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View

abstract class GroupControl(control: View?) : NativeControl(control), ContainerControl {
    open val control: View? = control

    abstract fun removeAllChildren()
}
