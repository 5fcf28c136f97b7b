/*
 * Runs after a camera fit animation. If the resulting zoom is above 14, it eases the zoom back to
 * 14, then reports completion.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapboxMap

class CenterOnBoundsCallback(private val mapboxMap: MapboxMap, private val callback: NewMapControl.DoneCallback?) : MapboxMap.CancelableCallback {
    /**
     * On cancel nothing happens, so the done callback is never called.
     */
    override fun onCancel() {
    }

    override fun onFinish() {
        // Limit how far the camera stays zoomed in after fitting the bounds
        if (mapboxMap.cameraPosition.zoom > 14) {
            mapboxMap.easeCamera(CameraUpdateFactory.zoomTo(14.0))
        }
        // Called right after the ease is started, not after it finishes.
        callback?.handleDone()
    }
}
