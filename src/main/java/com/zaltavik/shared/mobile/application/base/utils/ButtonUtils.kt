/*
 * Sets a button's background drawable; passing null removes the background entirely.
 */
package com.zaltavik.shared.mobile.application.base.utils

import android.graphics.drawable.Drawable
import android.widget.Button

internal object ButtonUtils {
    fun setButtonBackground(button: Button, background: Drawable?) {
        button.background = background
    }
}
