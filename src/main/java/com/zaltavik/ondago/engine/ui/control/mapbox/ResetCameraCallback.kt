/*
 * Called when a camera animation finishes or is cancelled, and restores the same state in both
 * cases. It returns the location component to normal rendering with no camera tracking and turns
 * rotate gestures back on.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap

class ResetCameraCallback(private val mapboxMap: MapboxMap) : MapboxMap.CancelableCallback {
    override fun onCancel() {
        mapboxMap.locationComponent.renderMode = RenderMode.NORMAL
        mapboxMap.locationComponent.cameraMode = CameraMode.NONE
        mapboxMap.uiSettings.isRotateGesturesEnabled = true
    }

    override fun onFinish() {
        mapboxMap.locationComponent.renderMode = RenderMode.NORMAL
        mapboxMap.locationComponent.cameraMode = CameraMode.NONE
        mapboxMap.uiSettings.isRotateGesturesEnabled = true
    }
}
