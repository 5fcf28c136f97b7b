package com.zaltavik.shared.mobile.ui.control

import android.view.View

/**
 * Abstract NativeControl implementation backed by a view.
 *
 * @see TabControl
 */
abstract class NativeControl
/**
 * Constructor
 *
 * @param controlView The control view that represents this instance
 */
(val controlView: View?) {

    // Optional identifier. Nothing in this class reads it.
    var id: String? = null


    /**
     * Displays the control.
     *
     * @param animated true if the control should be displayed with an animation, false otherwise
     */
    open fun show(animated: Boolean) {

        (this.controlView)?.visibility = View.VISIBLE
    }

    /**
     * Hides the control.
     *
     * @param animated true if the control should be hidden with an animation, false otherwise
     */
    open fun hide(animated: Boolean) {


        (this.controlView)?.visibility = View.GONE

    }

    // Does nothing by default. Subclasses override it to drop listeners or other state.
    open fun reset() {

    }
}
