/*
 * Starts drive mode by animating the camera padding over 500 ms and then handing off to the
 * control's GPS tracking; if the animation is cancelled, it restores the normal icon, no camera
 * tracking and free rotation.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zaltavik.shared.mobile.engine.EngineMobile

internal fun toggleDriveModeCamera(impl: MapboxMapControlImpl, mapboxMap: MapboxMap) {
    // Top padding is half the screen height, so a 1920 px display gets 960 px, which pushes the
    // focus point into the lower half.
    mapboxMap.animateCamera(CameraUpdateFactory.paddingTo(0.0, (EngineMobile.context.resources.displayMetrics.heightPixels * 0.5), 0.0, 0.0), 500, object : MapboxMap.CancelableCallback{
        override fun onFinish() {
            impl.updateCameraForDriveMode(mapboxMap)
        }

        override fun onCancel() {
            // update location icon
            mapboxMap.locationComponent.renderMode = RenderMode.NORMAL
            // update camera position
            mapboxMap.locationComponent.cameraMode = CameraMode.NONE
            mapboxMap.uiSettings.isRotateGesturesEnabled = true
            // don't attempt driving mode step
        }
    })
}
