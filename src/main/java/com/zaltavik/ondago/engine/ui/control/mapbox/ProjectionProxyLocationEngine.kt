/*
 * Wraps the platform's default location engine so that every location it reports through callbacks
 * is first converted by the ProjectionProxy into world coordinates. For update requests, each
 * caller callback gets one wrapping callback, kept in a map so that removal can find the same
 * wrapper that was registered. The wrapper edits the Location objects in place and then hands the
 * same result on, so callers see the converted coordinates. PendingIntent requests and removals go
 * straight to the delegate without conversion. Each request runs a permission query before
 * delegating.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy
import com.mapbox.mapboxsdk.location.engine.LocationEngine
import com.mapbox.mapboxsdk.location.engine.LocationEngineCallback
import com.mapbox.mapboxsdk.location.engine.LocationEngineDefault
import com.mapbox.mapboxsdk.location.engine.LocationEngineRequest
import com.mapbox.mapboxsdk.location.engine.LocationEngineResult
import com.zaltavik.ondago.OndagoApplication

class ProjectionProxyLocationEngine(val projectionProxy: ProjectionProxy) : LocationEngine {

    /**
     * Chosen once at construction from the application context; every call below delegates to this
     * same engine instance.
     */
    private val locationEngine: LocationEngine

    /**
     * Maps each caller callback to the wrapper registered with the delegate, so removal can
     * unregister the wrapper rather than the caller's object.
     */
    private val wrappers = HashMap<LocationEngineCallback<LocationEngineResult>, LocationEngineCallback<LocationEngineResult>>()

    init {
        locationEngine = LocationEngineDefault.getDefaultLocationEngine(OndagoApplication.sharedInstance().applicationContext)
    }

    override fun removeLocationUpdates(callback: LocationEngineCallback<LocationEngineResult>) {
        // If no wrapper was ever stored for this callback, the callback itself is passed on, so
        // removing an unknown callback is simply forwarded to the delegate.
        locationEngine.removeLocationUpdates(wrappers.remove(callback) ?: callback)
    }

    override fun removeLocationUpdates(pendingIntent: PendingIntent?) {
        // Intents carry raw delegate locations; no projection is applied on this path.
        locationEngine.removeLocationUpdates(pendingIntent)
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        request: LocationEngineRequest,
        callback: LocationEngineCallback<LocationEngineResult>,
        looper: Looper?
    ) {
        checkGPSPermission()
        // getOrPut reuses an existing wrapper when the same callback requests updates again, so
        // the map keeps one entry per callback and one later removal unregisters it.
        val wrapper = wrappers.getOrPut(callback) { object : LocationEngineCallback<LocationEngineResult> {

            override fun onSuccess(result: LocationEngineResult?) {
                // Every location in the batch is converted, not just the last; a null result or
                // null location list skips conversion entirely.
                result?.locations?.forEach { location ->
                    val locationWorld = projectionProxy.toWorldLocation(
                        com.raldelio.ondagocommon.model.Location(location.latitude, location.longitude)
                    )
                    // A NaN in either world coordinate leaves that Location at its original
                    // latitude and longitude instead of writing unusable values.
                    if (!locationWorld.longitude.isNaN() && !locationWorld.latitude.isNaN()) {
                        location.latitude = locationWorld.latitude
                        location.longitude = locationWorld.longitude
                    }
                }
                // The caller always gets the same result object, converted where possible, even
                // when it was null or nothing could be converted.
                callback.onSuccess(result)
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }

        }
        }
        locationEngine.requestLocationUpdates(request, wrapper, looper)
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(request: LocationEngineRequest, pendingIntent: PendingIntent?) {
        checkGPSPermission()
        // Like the PendingIntent removal, this path delivers unconverted locations because no
        // wrapper is involved.
        locationEngine.requestLocationUpdates(request, pendingIntent)
    }

    @SuppressLint("MissingPermission")
    override fun getLastLocation(callback: LocationEngineCallback<LocationEngineResult>) {
        checkGPSPermission()
        // This one-shot wrapper is not stored in the wrappers map, since a last-location query has
        // nothing to remove later.
        locationEngine.getLastLocation(object : LocationEngineCallback<LocationEngineResult> {

            override fun onSuccess(result: LocationEngineResult?) {
                val location: Location? = result?.lastLocation
                // Only lastLocation is converted here; other entries in the result's location list
                // are passed on unchanged.
                if (location != null) {
                    val locationWorld = projectionProxy.toWorldLocation(
                        com.raldelio.ondagocommon.model.Location(location.latitude, location.longitude)
                    )
                    if (!locationWorld.longitude.isNaN() && !locationWorld.latitude.isNaN()) {
                        location.latitude = locationWorld.latitude
                        location.longitude = locationWorld.longitude
                    }
                }
                callback.onSuccess(result)
            }

            override fun onFailure(exception: Exception) {
                callback.onFailure(exception)
            }

        })
    }

    // Only queries the permission state; missing permissions are not requested here.
    private fun checkGPSPermission() {
        if (ActivityCompat.checkSelfPermission(
                OndagoApplication.sharedInstance().applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.checkSelfPermission(
                OndagoApplication.sharedInstance().applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }
}
