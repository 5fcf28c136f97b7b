/*
 * Switches the location component to GPS tracking over 500 ms at zoom 16. On success it shows the
 * GPS icon, locks rotation and tilts to 50 degrees. On cancellation it falls back to the normal
 * icon, no camera tracking and free rotation.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.location.OnLocationCameraTransitionListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap

internal fun updateCameraForDriveMode(mapboxMap: MapboxMap) {
    mapboxMap.locationComponent.setCameraMode(CameraMode.TRACKING_GPS, 500 , 16.0, null, null, object : OnLocationCameraTransitionListener {
        override fun onLocationCameraTransitionFinished(p0: Int) {
            // update location icon
            mapboxMap.locationComponent.renderMode = RenderMode.GPS
            // lock rotation while following
            mapboxMap.uiSettings.isRotateGesturesEnabled = false
            // The tilt animates over 250 ms, and only when the camera is not already at exactly
            // 50.
            if (mapboxMap.cameraPosition.tilt != 50.0) {
                mapboxMap.locationComponent.tiltWhileTracking(50.0, 250)
            }

        }

        override fun onLocationCameraTransitionCanceled(p0: Int) {
            mapboxMap.locationComponent.renderMode = RenderMode.NORMAL
            // update camera position
            mapboxMap.locationComponent.cameraMode = CameraMode.NONE
            mapboxMap.uiSettings.isRotateGesturesEnabled = true
        }
    })
}
