/*
 * Runs the Android side of device location: it checks and requests location permissions, starts
 * and stops a LocationService, turns that service's local broadcasts into listener calls,
 * registers Play services geofences and relays their transitions, and forwards compass data
 * through a replaceable engine. setup has to run first, since nearly every method reads the
 * context it stores. setListener wraps the caller's listener so each location passing through also
 * refreshes lastKnownLocation. All permission requests share one request code and continue in
 * activity result callbacks registered on the application object; those callbacks start the
 * service once the user answers. Geofences given before the Play services client connects wait in
 * pendingGeofences until onConnected registers them.
 */
package com.zaltavik.shared.mobile.engine.gps

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.Geofence as NativeGeofence
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zaltavik.models.gps.GPSLocation
import com.zaltavik.models.gps.Geofence
import com.zaltavik.models.gps.Location
import com.zaltavik.shared.gps.DeviceGPSSystem
import com.zaltavik.shared.gps.DeviceGPSSystem.AskForPermissionCallback
import com.zaltavik.shared.gps.DeviceGPSSystem.GpsStartedCallback
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.gps.GPSManager.GPSAccessPermission
import com.zaltavik.shared.gps.GPSManager.GPSAccuracy
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.engine.activity.ActivityEx
import com.zaltavik.shared.mobile.engine.mapbox.GPSManagerCompassEngine
import com.zaltavik.shared.mobile.utils.isServiceRunning

import java.io.Serializable

/**
 * The class is its own connection callback for the Play services client, so
 * googleApiClientConnected tracks onConnected and onConnectionSuspended.
 */
class GPSSystemImpl : DeviceGPSSystem,
  GoogleApiClient.ConnectionCallbacks,
  GoogleApiClient.OnConnectionFailedListener {

  /**
   * Built and connected only in setup, and only when Play services report SUCCESS. Otherwise it
   * stays uninitialized and googleApiClientConnected stays false, so every geofence registration
   * is queued.
   */
  private lateinit var googleApiClient : GoogleApiClient
  private var googleApiClientConnected = false
  /**
   * Null until setListener creates one. setup only sets up an engine that already exists, so a
   * listener set before setup gives the engine its context there.
   */
  private var compassEngine : GPSManagerCompassEngine? = null
  private lateinit var geofencingClient: GeofencingClient

  /**
   * Assigned only by setup. Any method that reads it before setup has run throws, because it is
   * lateinit.
   */
  private lateinit var context: Context
  private var gpsSystemListener : DeviceGPSSystem.DeviceGPSSystemListener? = null
  /**
   * Kept so handleResultGPSStartedCallback can report success after startGPSSettings has returned.
   * Each startGPSSettings call overwrites it, even with null.
   */
  private var gpsStartedCallback : DeviceGPSSystem.GpsStartedCallback? = null

  // The desired access permission. If LestenForLocationUpdate
  // is called with WHEN_APP_IS_ACTIVE and WHEN_APP_IS_ACTIVE
  // access permission is not authorized yet we should ask
  // for the permission.
  private var minimumRightsNeeded = GPSAccessPermission.WHEN_APP_IS_ACTIVE

  // If LestenForLocationUpdate is called with WHEN_APP_IS_ACTIVE and
  // if wasPermissionAlreadyRequested == false, we will ask for permission.
  // If we ask for permission, we never reset wasPermissionAlreadyRequested to false.
  // This is for the case we LestenForLocationUpdate is called with WHEN_APP_IS_ACTIVE permission
  // access and the user denies the permission. In this case we should stop here.
  private var wasPermissionAlreadyRequested = false

  // Latest location received from the location service or the listener.
  private var lastKnownLocation: Location? = null

  // Latest accuracy of gps update.
  private var gpsAccuracy : GPSAccuracy? = null

  companion object {
    private const val TAG = "GPSSystemImpl"
    /**
     * Every permission request here uses this code, so the callbacks from
     * askForGPSAccessPermission and from the service-start path are all registered under the same
     * key.
     */
    private const val REQUEST_ASK_LOCATION_PERMISSIONS = 34523
  }

  private fun isGooglePlayServicesAvailable() : Boolean {
    // Any result other than SUCCESS, such as missing or outdated Play services, counts as
    // unavailable.
    return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  }

  /**
   * Stores the context and builds the Play services client when possible. The geofencing client is
   * created either way, and the compass engine gets its context only if setListener ran before
   * this call.
   */
  fun setup(context: Context) {
    this.context = context

    if (isGooglePlayServicesAvailable()) {
      val builder = GoogleApiClient.Builder(this.context)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)

      googleApiClient = builder.build()
      // connect returns at once. Geofences can be registered only after onConnected sets
      // googleApiClientConnected.
      googleApiClient.connect()
    }

    geofencingClient = LocationServices.getGeofencingClient(this.context)
    compassEngine?.setup(context)
  }

  fun handleAppEnteringBackground(keepLocationServiceRunningInBackground: Boolean) {
    // sharedInstance must be non-null here, or the assertion throws. The running check only feeds
    // the log line.
    val running = isServiceRunning(ApplicationEx.sharedInstance()!!, LocationService::class.java)
    Log.d(TAG, "Entering background: LocationService running: $running")

    if (!keepLocationServiceRunningInBackground) {
      stopLocationService()
    }
  }

  /**
   * Only logs. A service stopped on entering background is not restarted here, so updates must be
   * started again by the caller.
   */
  fun handleAppLeavingBackground() {
    val running = isServiceRunning(ApplicationEx.sharedInstance()!!, LocationService::class.java)
    Log.d(TAG, "Leaving background: LocationService running: $running")
  }

  override fun setListener(listener : DeviceGPSSystem.DeviceGPSSystemListener) {
    // Wrapping makes every location passing through the listener also update lastKnownLocation.
    // The old compass engine is stopped and released before it is replaced (only an engine set up
    // through setup, which sets the context, has a receiver to release), and the new engine is not
    // started here; startListeningForOrientationUpdates has to be called again.
    this.gpsSystemListener = ListenerWrapper(listener)

    stopListeningForOrientationUpdates()
    if (this::context.isInitialized) compassEngine?.release(context)
    compassEngine = GPSManagerCompassEngine(gpsSystemListener!!)
  }

  override fun startListeningForLocationUpdates(
    gpsAccuracy: GPSAccuracy,
    minimumRightsNeeded: GPSAccessPermission,
    permissionAlreadyRequested: Boolean
  ) {
    // Both values go into fields before the check, because
    // askLocationPermissionsBeforeStartingLocationService reads them from there. Later calls
    // through shared_getLastKnownLocation reuse them too.
    this.minimumRightsNeeded = minimumRightsNeeded
    this.wasPermissionAlreadyRequested = permissionAlreadyRequested

    askLocationPermissionsBeforeStartingLocationService(gpsAccuracy)
  }

  override fun stopListeningForLocationUpdates() {
    // Unregisters the location receiver and stops the service, so no further service locations
    // reach the listener.
    stopLocationService()
  }

  override fun startListeningForOrientationUpdates() {
    compassEngine?.startUpdatingOrientations()
  }

  override fun stopListeningForOrientationUpdates() {
    compassEngine?.stopUpdatingOrientations()
  }

  /**
   * The receiver is registered before the service starts, so transitions sent right after start
   * have somewhere to go. If starting the service throws, the receiver stays registered and the
   * error is only logged.
   */
  override fun startListeningForGeofencingTransitions() {
    val applicationContext = this.context.applicationContext
    val serviceIntent = Intent(applicationContext, GeofenceTransitionsIntentService::class.java)
    LocalBroadcastManager
        .getInstance(context)
        .registerReceiver(
            geofenceTransitionsIntentServiceReceiver,
            IntentFilter("com.raldelio.ondago.engine.gps.GeofenceTransitionsIntentService")
        )
    try {
      applicationContext.startService(serviceIntent)
    } catch (exception: Exception) {
      Log.e("GPSSystemImpl", "Can't start geofence transitions service.", exception)
    }
  }

  /**
   * Reverses the start in the opposite order: it stops the service, then removes the receiver.
   */
  override fun stopListeningForGeofencingTransitions() {
    val applicationContext = this.context.applicationContext
    val serviceIntent = Intent(applicationContext, GeofenceTransitionsIntentService::class.java)
    applicationContext.stopService(serviceIntent)

    LocalBroadcastManager
        .getInstance(context)
        .unregisterReceiver(geofenceTransitionsIntentServiceReceiver)
  }

  /**
   * Returns a cached fix without waiting for a new one. A location seen by this object takes
   * precedence over the system's cached fix, and null comes back when neither exists or permission
   * is missing.
   */
  override fun shared_getLastKnownLocation(): GPSLocation? {
    var result : GPSLocation? = null

    if (isGPSUsageAllowed()) {
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

      @Suppress("MissingPermission")
      var lastKnownLocation : android.location.Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      if (lastKnownLocation == null) {
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
      }
      if (lastKnownLocation == null) {
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
      }
      if (lastKnownLocation != null) {
        result = GPSLocation(
          Location(
            lastKnownLocation.latitude,
            lastKnownLocation.longitude
          ),
          altitude = lastKnownLocation.altitude,
          accuracy = lastKnownLocation.accuracy.toDouble()
        )
      }
      // Any location already received from the service or the wrapped listener replaces the system
      // fix. It carries altitude 0.0 and accuracy 0.0, because only latitude and longitude are
      // stored.
      if (this.lastKnownLocation != null) {
        result = GPSLocation(
          Location(
            this.lastKnownLocation!!.latitude,
            this.lastKnownLocation!!.longitude
          ),
          altitude = 0.0,
          accuracy = 0.0
        )
      }
    } else {
      // Without foreground permission nothing is read and null is returned now. The permission
      // flow starts with UNCHANGED accuracy, so once the user answers, the service may start with
      // the last used or default accuracy.
      askLocationPermissionsBeforeStartingLocationService(GPSAccuracy.UNCHANGED)
    }

    return result
  }

  /**
   * Only the GPS provider counts. A device with network location on and GPS off reports false.
   */
  override fun isGPSEnabled() : Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
  }

  override fun isGPSUsageAllowed() : Boolean {
    // Fine and coarse must both be granted; fine alone gives false.
    return ((ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
        (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED))
  }

  override fun isGPSAlwaysUsageAllowed(): Boolean {
    // From Android 10 (Q) the background permission is also required; below Q, fine plus coarse
    // alone count as always allowed.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      return ((ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
          (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
          (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED))
    } else {
      return ((ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
          (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
    }
  }

  override fun isGPSStarted() : Boolean {
    // Reports whether LocationService is running, not whether fixes arrive or permission is still
    // granted.
    return isServiceRunning(context, LocationService::class.java)
  }

  /**
   * Example: two Geofence values become two native geofences. Each uses its identifier as request
   * ID and its radius as a Float, never expires, and has ENTER or EXIT combined as a bit mask, so
   * both kinds of transition are reported.
   */
  override fun registerGeofences(geofences: List<Geofence>) {
    val geofencesEx = mutableListOf<NativeGeofence>()

    for (geofence in geofences) {
      val (identifier, location, radiusInMeter) = geofence
      val nativeGeofence = NativeGeofence.Builder()
          .setRequestId(identifier)
          .setCircularRegion(
              location.latitude,
              location.longitude,
              radiusInMeter.toFloat()
          )
          .setExpirationDuration(NativeGeofence.NEVER_EXPIRE)
          .setTransitionTypes(
              NativeGeofence.GEOFENCE_TRANSITION_ENTER or
              NativeGeofence.GEOFENCE_TRANSITION_EXIT
          )
          .build()

      geofencesEx.add(nativeGeofence)
    }

    // An empty input list does nothing at all, not even queueing.
    if (geofencesEx.size > 0) {
      if (this.googleApiClientConnected) {
        val request = GeofencingRequest.Builder().run {
          // INITIAL_TRIGGER_ENTER makes Play services report an enter transition right away for
          // any geofence the device is already inside.
          setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
          addGeofences(geofencesEx)
          build()
        }

        val intent = Intent(ApplicationEx.sharedInstance(), GeofenceTransitionsBroadcastReceiver::class.java)
        // The request code is the list's hashCode, so lists that hash alike share one
        // PendingIntent, and FLAG_UPDATE_CURRENT reuses it instead of making a second one.
        // FLAG_MUTABLE is there because Android 12 and later require every PendingIntent to
        // declare its mutability, and geofence events must be able to fill in the intent.
        val pendingIntent = PendingIntent.getBroadcast(context,
            geofencesEx.hashCode(),
            intent,
            (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Registration needs isGPSAlwaysUsageAllowed, which is fine plus coarse below Android 10
        // and adds background from Android 10. When it fails, the request is dropped with a log
        // and is not queued.
        if (!isGPSAlwaysUsageAllowed()) {
          Log.d("GPSSystemImpl", "Permission denied.")
        } else {
          geofencingClient
              .addGeofences(request, pendingIntent)
              .addOnSuccessListener {
                Log.d("GPSSystemImpl", "Adding geofences succeeded. " + geofences.size + " geofences registered.")
              }
              .addOnFailureListener { e ->
                Log.d("GPSSystemImpl", "Adding geofence failed. - " + e.message)
              }
        }
      } else {
        // The original list is stored, and onConnected calls this method again with it once the
        // client connects.
        pendingGeofences.add(geofences)
      }
    }
  }

  override fun shared_unregisterGeofence(id: String) {
    // Removes the geofence only while connected. When not connected the call does nothing and is
    // not queued, unlike registerGeofences.
    if (this.googleApiClientConnected) {
      geofencingClient.removeGeofences(listOf(id))
    }
  }

  /**
   * Background permission alone yields ALWAYS. Example: fine and coarse granted without background
   * gives WHEN_APP_IS_ACTIVE on Android 10 (API 29), but ALWAYS on API 28, where no separate
   * background permission exists. Anything less yields NEVER.
   */
  override fun currentPermission(): GPSAccessPermission {
    return if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      GPSAccessPermission.ALWAYS
    } else if ((ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
        (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        GPSAccessPermission.WHEN_APP_IS_ACTIVE
      } else {
        GPSAccessPermission.ALWAYS
      }
    } else {
      GPSAccessPermission.NEVER
    }
  }

  /**
   * Asks for foreground permissions only. The callback reports currentPermission after the result,
   * whether the user granted or denied. With no current activity, the callback is still registered
   * but no request is shown.
   */
  override fun askForGPSAccessPermission(callback: AskForPermissionCallback?) {
    val ex = ApplicationEx.sharedInstance()
    if (ex != null) {
      ex.addActivityResultCallback(
          REQUEST_ASK_LOCATION_PERMISSIONS, object : ActivityEx.ActivityResultCallback {
        override fun handleDone(resultCode: Int) {
          callback?.handleSuccess(currentPermission())
        }
      })

      val activity: BaseActivity? = ex.getCurrentActivity()
      if (activity != null) {
        activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_ASK_LOCATION_PERMISSIONS
        )
      }
    }
  }

  /**
   * Checks the device's location settings and offers the system dialog when they can be resolved.
   * Every outcome except a started resolution calls handleFailure or handleSuccess right away.
   */
  override fun startGPSSettings(callback: GpsStartedCallback?) {
    gpsStartedCallback = callback

    val ex = ApplicationEx.sharedInstance()
    // The settings client and the listeners are tied to the current activity, so the check runs
    // only when there is an application object and the current activity passes
    // isCurrentActivityOndagoActivity.
    if (ex != null && ex.isCurrentActivityOndagoActivity()) {
      // Settings are checked against a high-accuracy request with a 10000 ms interval and a 5000
      // ms fastest interval, whatever accuracy the location service later uses.
      val locationRequest = LocationRequest.create().apply {
        interval = 10000
        fastestInterval = 5000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
      }

      val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
      val client = LocationServices.getSettingsClient(ex.getCurrentActivity()!!)
      val task = client.checkLocationSettings(builder.build())

      task.addOnSuccessListener(ex.getCurrentActivity()!!) {
        callback?.handleSuccess()
      }
      task.addOnFailureListener(ex.getCurrentActivity()!!) { exception ->
        if (exception is ResolvableApiException) {
          when (exception.statusCode) {
            // Only RESOLUTION_REQUIRED opens the system dialog, with request code
            // GPS_STARTED_PROGRAMMATICALLY. The callback is not called here;
            // handleResultGPSStartedCallback can report success to the stored callback later.
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
              try {
                exception.startResolutionForResult(ex.getCurrentActivity()!!, ActivityEx.GPS_STARTED_PROGRAMMATICALLY)
              } catch (sendEx: IntentSender.SendIntentException) {
                callback?.handleFailure()
              }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
              callback?.handleFailure()
            }
            else -> callback?.handleFailure()
          }
        } else {
          callback?.handleFailure()
        }
      }
    } else {
      callback?.handleFailure()
    }
  }

  /**
   * Calls handleSuccess on the callback last stored by startGPSSettings, and does nothing if that
   * callback is null.
   */
  fun handleResultGPSStartedCallback() {
    gpsStartedCallback?.handleSuccess()
  }

  /**
   * Requests only what minimumRightsNeeded asks for and only once. Example: ALWAYS on Android 11
   * with fine already granted asks for background alone. WHEN_APP_IS_ACTIVE with permission
   * already granted goes straight to startLocationService. Any case already requested also goes
   * there, and startLocationService then does nothing without foreground permission.
   */
  private fun askLocationPermissionsBeforeStartingLocationService(accuracy : GPSAccuracy) {
    if (!isGPSUsageAllowed() &&
        (minimumRightsNeeded == GPSAccessPermission.WHEN_APP_IS_ACTIVE) &&
        !wasPermissionAlreadyRequested) {
      val ex = ApplicationEx.sharedInstance()
      if (ex != null) {
        ex.addActivityResultCallback(
            REQUEST_ASK_LOCATION_PERMISSIONS, object : ActivityEx.ActivityResultCallback {
          // Runs whatever resultCode is. startLocationService checks the permission again, so a
          // denial leaves the service stopped.
          override fun handleDone(resultCode: Int) {
            startLocationService(accuracy)
          }
        })

        // Without a current activity the callback stays registered but no dialog appears, so the
        // service does not start.
        val activity: BaseActivity? = ex.getCurrentActivity()
        if (activity != null) {
          activity.requestPermissions(
              arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
              REQUEST_ASK_LOCATION_PERMISSIONS
          )
        }
      }
    } else if (!isGPSAlwaysUsageAllowed() &&
        (minimumRightsNeeded == GPSAccessPermission.ALWAYS) &&
        !wasPermissionAlreadyRequested) {
      val ex = ApplicationEx.sharedInstance()
      if (ex != null) {
        ex.addActivityResultCallback(
            REQUEST_ASK_LOCATION_PERMISSIONS, object : ActivityEx.ActivityResultCallback {
          override fun handleDone(resultCode: Int) {
            // Same continuation as the foreground branch: after any answer, startLocationService
            // decides from the permissions then granted.
            startLocationService(accuracy)
          }
        })

        // On Android 11 and more, background location is requested on its own once foreground
        // location is granted; on Android 10 it is requested together with foreground location.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && isGPSUsageAllowed()) {
          // Example: on Android 11 with nothing granted yet, this branch is skipped and only
          // foreground permissions are requested. Background can be asked for on a later call
          // while wasPermissionAlreadyRequested is still false.
          val activity: BaseActivity? = ex.getCurrentActivity()
          if (activity != null) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_ASK_LOCATION_PERMISSIONS)
          }
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) {
          val activity: BaseActivity? = ex.getCurrentActivity()
          if (activity != null) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_ASK_LOCATION_PERMISSIONS)
          }
        } else {
          // Otherwise only the foreground permissions are requested, even when ALWAYS is the
          // minimum needed.
          val ctx = ex.getCurrentActivity()
          if(ctx != null) {
            ActivityCompat.requestPermissions(ctx, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_ASK_LOCATION_PERMISSIONS)
          }
        }
      }
    } else {
      // Reached when the needed permission is already granted or was already requested. With fine
      // and coarse granted but background denied, the service still starts on foreground rights.
      startLocationService(accuracy)
    }
  }

  /**
   * Restarts the service with the resolved accuracy. It requires the application object and
   * foreground permission, and otherwise returns without starting anything.
   */
  private fun startLocationService(accuracy: GPSAccuracy) {
    val ex = ApplicationEx.sharedInstance()
    if (ex != null && isGPSUsageAllowed()) {
      // Use latest accuracy if calling this with UNCHANGED.
      var accuracyToUse = accuracy
      if (accuracy == GPSAccuracy.UNCHANGED) {
        // Example: UNCHANGED after an earlier HIGH start resolves to HIGH. UNCHANGED with no
        // earlier start resolves to GPSManager.DEFAULT_GPS_ACCURACY.
        accuracyToUse = if ((gpsAccuracy != null) && (gpsAccuracy != GPSAccuracy.UNCHANGED)) {
          gpsAccuracy!!
        } else {
          GPSManager.DEFAULT_GPS_ACCURACY
        }
      }
      // Stored so later UNCHANGED calls reuse it, even if the start below is skipped.
      gpsAccuracy = accuracyToUse
      val inBackgroundMode = ex.isAppCurrentlyInBackground()

      val applicationContext = context.applicationContext
      val serviceIntent = Intent(applicationContext, LocationService::class.java)
      // Accuracy travels as its toString text. backgroundMode tells the service whether the app
      // was in background when it was started.
      serviceIntent.putExtra("gpsAccuracy", accuracyToUse.toString())
      serviceIntent.putExtra("backgroundMode", inBackgroundMode)

      // Stop service if already running.
      stopLocationService()

      // Registered after stopLocationService has unregistered this same receiver, so only one
      // registration remains after each restart.
      LocalBroadcastManager
          .getInstance(context)
          .registerReceiver(locationServiceReceiver, IntentFilter("com.raldelio.ondago.engine.gps.LocationService"))

      if (inBackgroundMode) {
        // On Android 8 to 11, a background start uses startForegroundService. From Android 12 in
        // background, no service starts, but the receiver registered above stays in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
          // Since Android 12, it is not allowed to start a ForegroundService if the app is in background.
          if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startForegroundService - appIsInBackground: $inBackgroundMode")
            applicationContext.startForegroundService(serviceIntent)
          }
        } else {
          FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startService - appIsInBackground: $inBackgroundMode")
          // Below Android 8 a plain startService is used, even in background.
          applicationContext.startService(serviceIntent)
        }
      } else {
        FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling startService - appIsInBackground: $inBackgroundMode")
        applicationContext.startService(serviceIntent)
      }

      Log.d(TAG, "Starting location service.")
    }
  }

  /**
   * Called before every start and on every stop. It unregisters and stops without checking whether
   * either was active.
   */
  private fun stopLocationService() {
    LocalBroadcastManager
        .getInstance(context)
        .unregisterReceiver(locationServiceReceiver)

    val applicationContext = context.applicationContext
    val serviceIntent = Intent(applicationContext, LocationService::class.java)
    FirebaseCrashlytics.getInstance().log("GPSSystemImpl: Calling stopService")
    applicationContext.stopService(serviceIntent)

    Log.d(TAG, "Stopping location service.")
  }

  /**
   * One receiver instance is created per object, so each register and unregister call acts on the
   * same registration.
   */
  private val locationServiceReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      handleLocationServiceMessage(intent)
    }
  }

  /**
   * The extras must be present, or the assertion throws. Command 1 carries a fix and 2 reports
   * that no provider exists; any other value is ignored, including the 0 that getInt returns when
   * the key is missing.
   */
  private fun handleLocationServiceMessage(intent: Intent) {
    val extras = intent.extras!!
    val command = extras.getInt("command")
    when (command) {
      // New location from the location service.
      1 ->
      {
        val latitude: Double = extras.getDouble("locationServiceLatitude")
        val longitude: Double = extras.getDouble("locationServiceLongitude")
        val altitudeInMeter: Double = extras.getDouble("locationServiceAltitude")
        val horizontalAccuracyInMeter: Float = extras.getFloat("locationServiceHorizontalAccuracy")

        // Set here as well as in ListenerWrapper, so lastKnownLocation updates even when no
        // listener is installed.
        lastKnownLocation = Location(latitude, longitude)

        // fromGPS is always true for fixes that arrive from the service.
        gpsSystemListener?.handleNewLocation(
          Location(latitude, longitude),
          altitudeInMeter,
          horizontalAccuracyInMeter.toDouble(),
          true
        )
      }
      // No location provider available.
      2 -> {
        // Precondition: setListener must have run before the service reports a missing provider,
        // because of the non-null assertion.
        gpsSystemListener!!.handleGPSAvailability(false)

        Log.d(TAG, "ERROR: No location provider available.")
      }
    }
  }

  /**
   * A missing listener, extras block, id or action drops the broadcast silently. Actions other
   * than enterGeofence and exitGeofence are ignored.
   */
  private fun handleGeofenceTransitionReceived(intent: Intent) {
    if (gpsSystemListener == null) {
      return
    }

    val extras = intent.extras ?: return
    val id = extras.getString("id") ?: return
    val action = extras.getString("action") ?: return

    when (action) {
      "enterGeofence" -> gpsSystemListener!!.handleEnteringGeofence(id)
      "exitGeofence" -> gpsSystemListener!!.handleExitingGeofence(id)
    }
  }

  private val geofenceTransitionsIntentServiceReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      handleGeofenceTransitionReceived(intent)
    }
  }

  /**
   * Filled by registerGeofences while the client is not connected and emptied in onConnected.
   * Duplicate lists are kept, so the same geofences can be submitted more than once.
   */
  private val pendingGeofences = mutableListOf<List<Geofence>>()

  /**
   * Maps the app's accuracy to a Play services priority with fixed 10000 ms and 5000 ms intervals.
   * Example: MEDIUM becomes PRIORITY_BALANCED_POWER_ACCURACY.
   */
  private fun createLocationRequest(accuracy: GPSAccuracy): LocationRequest {
    val locationRequest = LocationRequest.create()
    locationRequest.interval = 10000
    locationRequest.fastestInterval = 5000
    locationRequest.priority = when (accuracy) {
      GPSAccuracy.HIGH -> LocationRequest.PRIORITY_HIGH_ACCURACY
      GPSAccuracy.MEDIUM -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
      GPSAccuracy.LOW -> LocationRequest.PRIORITY_LOW_POWER
      // PRIORITY_NO_POWER only receives fixes that other apps request, which suits updating only
      // on significant changes.
      GPSAccuracy.ONLY_SIGNIFICANT_CHANGES -> LocationRequest.PRIORITY_NO_POWER
      else -> {
        // Keep the default priority.
        locationRequest.priority
      }
    }

    return locationRequest
  }

  /**
   * currentActivity must not be null, or the assertion throws. The accuracy comes from the
   * record-activity setting: LOW, for example, checks settings against a PRIORITY_LOW_POWER
   * request. Unlike startGPSSettings, no callback reports the outcome; only logs and an optional
   * dialog follow.
   */
  fun checkCurrentLocationSettings(currentActivity: Activity?) {
    val locationRequest = createLocationRequest(
      EngineMobile.settingsManager.getRecordActivityGPSAccuracy()
    )
    val builder = LocationSettingsRequest.Builder()
      .addLocationRequest(locationRequest)
    val client = LocationServices.getSettingsClient(currentActivity!!)
    val task = client.checkLocationSettings(builder.build())

    task.addOnSuccessListener(currentActivity) {
      Log.d("GPSDebug", "Location settings ok")
    }

    task.addOnFailureListener(currentActivity) { exception ->
      Log.d("GPSDebug", "Location settings not good enough. Need user action.")
      if (exception is ResolvableApiException) {
        // Location settings are not satisfied, but this can be fixed
        // by showing the user a dialog.
        try {
          // Show the dialog by calling startResolutionForResult(),
          // and check the result in onActivityResult().
          exception.startResolutionForResult(currentActivity, ActivityEx.CHECK_LOCATION_SETTINGS)
        } catch (sendEx: IntentSender.SendIntentException) {
          // Ignore the error.
        }
      }
    }
  }

  /**
   * The flag is set before the loop so each registerGeofences call registers instead of queueing.
   * Otherwise it would append to pendingGeofences while the list is being iterated.
   */
  override fun onConnected(bundle: Bundle?) {
    googleApiClientConnected = true

    if (pendingGeofences.size > 0) {
      for (geofences in pendingGeofences) {
        registerGeofences(geofences)
      }

      // Cleared after the loop, because removing entries during the for-each would break the
      // iteration.
      pendingGeofences.clear()
    }
  }

  override fun onConnectionSuspended(i: Int) {
    // Set false so geofence registrations queue again until the next onConnected.
    googleApiClientConnected = false
  }

  /**
   * A resolvable failure is shown with request code 0 on the current activity. Without an activity
   * nothing is shown and nothing is logged. sharedInstance must be non-null here.
   */
  override fun onConnectionFailed(connectionResult: ConnectionResult) {
    if (connectionResult.hasResolution()) {
      try {
        val ex = ApplicationEx.sharedInstance()!!
        val activity: Activity? = ex.getCurrentActivity()
        if (activity != null) {
          connectionResult.startResolutionForResult(activity, 0)
        }
      } catch (sendEx: IntentSender.SendIntentException) {
        Log.e(TAG, "Exception while resolving connection error.", sendEx)
      }
    } else {
      Log.e(
          TAG,
          "Connection to Google Play services failed with error code " + connectionResult.errorCode
      )
    }
  }

  // Forwards every event to the given listener and remembers the latest location.
  private inner class ListenerWrapper(private val listener: DeviceGPSSystem.DeviceGPSSystemListener) :
      DeviceGPSSystem.DeviceGPSSystemListener, Serializable {

    /**
     * Availability changes pass through untouched; only locations are also stored.
     */
    override fun handleGPSAvailability(available: Boolean) = listener.handleGPSAvailability(available)

    override fun handleNewLocation(
      location: Location,
      altitude: Double,
      accuracyInMeter: Double,
      fromGPS: Boolean
    ) {
      // The listener is called first and the location stored afterward, so during the listener's
      // call lastKnownLocation still holds the previous fix.
      listener.handleNewLocation(location, altitude, accuracyInMeter, fromGPS)
      lastKnownLocation = location
    }

    override fun handleNewHeading(heading: Double, accuracyInDegree: Double) {
      // Headings and bearings from the compass engine pass straight through, and no state is kept
      // for them.
      listener.handleNewHeading(heading, accuracyInDegree)
    }

    override fun handleNewBearing(bearing: Double, accuracyInDegree: Double) {
      listener.handleNewBearing(bearing, accuracyInDegree)
    }

    override fun handleEnteringGeofence(id: String) {
      // Geofence events reach this wrapper from handleGeofenceTransitionReceived and go to the
      // wrapped listener unchanged.
      listener.handleEnteringGeofence(id)
    }

    override fun handleExitingGeofence(id: String) {
      listener.handleExitingGeofence(id)
    }
  }
}
