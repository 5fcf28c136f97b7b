/*
 * Reports each touch on its view to every control listener as a user map scroll.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.view.MotionEvent
import android.view.View

private class CompassTouchListener(private val mapboxMapControl: MapboxMapControlImpl) :
    View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        for (listener in mapboxMapControl.listeners) {
            listener.onUserScrolledMap()
        }
        // Returning false leaves the touch unconsumed, so the view still handles it.
        return false
    }
}
