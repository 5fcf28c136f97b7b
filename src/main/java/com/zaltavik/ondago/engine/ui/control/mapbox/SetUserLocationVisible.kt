/*
 * Turns the map's location component on or off only when fine or coarse location permission is
 * granted; without either permission, the call does nothing.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.mapbox.mapboxsdk.maps.MapboxMap

internal fun setUserLocationVisible(impl: MapboxMapControlImpl, mapboxMap: MapboxMap, visible: Boolean) {

    // Either permission is enough, and both checks use the map view's context.
    if (ActivityCompat.checkSelfPermission(impl.mapView.context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        || ActivityCompat.checkSelfPermission(impl.mapView.context, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
    ) {

        // turn the location component on or off
        mapboxMap.locationComponent.isLocationComponentEnabled = visible

        mapboxMap.locationComponent.cameraMode

    }
}
