/*
 * Runs as a started location service. Each start command reads the background flag and accuracy
 * level, puts the service in the foreground with a persistent notification and, given fine or
 * coarse permission, asks the fused location provider for updates about every second on the main
 * looper. Every fix, plus the cached last location, goes through broadcastNewLocation. That method
 * adjusts speed and bearing using a count of consecutive fast fixes and the previous fix, then
 * sends a local broadcast on MESSAGE_INTENT_FILTER. Foreground start and onDestroy send status
 * broadcasts, and the companion's isRunning tells callers whether updates were requested.
 */
package com.zaltavik.shared.mobile.engine.gps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.gps.GPSManager.GPSAccuracy
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.engine.mapbox.GPSManagerCompassEngine

import java.util.Locale

class LocationService : Service() {
    /**
     * True only after the notification was actually shown, so onDestroy calls stopForeground only
     * then; on Android 14 and later without permission it stays false.
     */
    private var foregroundStarted: Boolean = false

    /**
     * Set by each start command; in this class its only effect is the Crashlytics log line written
     * in startForeground.
     */
    private var backgroundMode = false
    /**
     * The previously broadcast fix, used as the origin when the bearing is recomputed; replaced
     * after every broadcast, including the one from lastLocation.
     */
    private var lastRetrievedLocation: Location? = null
    /**
     * Count of consecutive fixes past the speed threshold. Any slow fix resets it to 0, and
     * broadcastNewLocation stops increasing it at 5.
     */
    private var numberOfValidSpeedMeasures = 0
    /**
     * Runs on the main looper passed to requestLocationUpdates, so it and the lastLocation
     * listener change the fields above on a single thread.
     */
    private val fusedLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // Batched fixes are broadcast in list order, each one seeing the counter and previous
            // fix left by the one before.
            if (locationResult.locations.isNotEmpty()) {
                for (location in locationResult.locations) {
                    broadcastNewLocation(location)
                }
            }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
            Log.d(TAG, "Is Location available: ${locationAvailability.isLocationAvailable}")
        }
    }

    companion object {
        private const val TAG = "LocationService"

        // Constants used to build and send broadcast message
        const val MESSAGE_INTENT_FILTER = "com.raldelio.ondago.engine.gps.LocationService"
        /**
         * Each broadcast carries a command int under this key, which tells a location message from
         * a status message.
         */
        const val MESSAGE_COMMAND = "command"
        const val MESSAGE_COMMAND_HANDLE_NEW_LOCATION = 1
        const val MESSAGE_COMMAND_ERROR_NO_LOCATION_PROVIDER = 2
        const val MESSAGE_COMMAND_BROADCAST_STATUS = 3
        const val MESSAGE_STATUS = "locationServiceStatus"
        const val STATUS_STARTED = "started"
        const val STATUS_STOPPED = "stopped"
        const val MESSAGE_LATITUDE = "locationServiceLatitude"
        const val MESSAGE_LONGITUDE = "locationServiceLongitude"
        const val MESSAGE_ALTITUDE = "locationServiceAltitude"
        const val MESSAGE_HORIZONTAL_ACCURACY = "locationServiceHorizontalAccuracy"
        const val MESSAGE_BEARING = "locationServiceBearing"
        const val MESSAGE_BEARING_ACCURACY = "locationServiceBearingAccuracy"
        const val MESSAGE_SPEED = "locationServiceSpeed"
        const val MESSAGE_SPEED_ACCURACY = "locationServiceSpeedAccuracy"
        const val PARAM_BACKGROUND_MODE = "backgroundMode"
        const val PARAM_GPS_ACCURACY = "gpsAccuracy"
        /**
         * Used when the platform is below Android O or reports an accuracy of zero.
         * DEFAULT_SPEED_ACCURACY is also the entry speed test and the clamped speed in
         * broadcastNewLocation.
         */
        const val DEFAULT_BEARING_ACCURACY = 5.0f
        const val DEFAULT_SPEED_ACCURACY = 0.2777778f

        /**
         * Becomes true only once updates are requested and false in onDestroy; the private setter
         * keeps other classes from changing it.
         */
        var isRunning: Boolean = false
            private set
    }

    /**
     * Returning null makes the service start-only, so no client can bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Entering the foreground, where startForeground allows it, before any start command is
        // processed. onStartCommand calls this again, and the same notification id replaces the
        // notification.
        startForeground(true)
        Log.d(TAG, "onCreate")
    }

    /**
     * Replaced on every start command before createLocationRequest reads it.
     */
    private var gpsAccuracy: GPSAccuracy = GPSManager.DEFAULT_GPS_ACCURACY

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent, as a START_STICKY restart delivers, counts as
        // background mode.
        backgroundMode = intent?.getBooleanExtra(PARAM_BACKGROUND_MODE, true) ?: true
        val gpsAccuracyParam: String? = intent?.getStringExtra(PARAM_GPS_ACCURACY)
        gpsAccuracy = if (gpsAccuracyParam == null){
            GPSManager.DEFAULT_GPS_ACCURACY
        } else {
            try {
                // Matching ignores case: "high" becomes HIGH, while an unknown name makes valueOf
                // throw and the default is used.
                val enumValue = GPSAccuracy.valueOf(gpsAccuracyParam.uppercase(Locale.ROOT))
                enumValue
            } catch (_: Exception){
                GPSManager.DEFAULT_GPS_ACCURACY
            }
        }

        startForeground(backgroundMode)
        val applicationEx = ApplicationEx.sharedInstance()
        if (applicationEx != null && applicationEx.applicationContext != null) {
            val permissionBackgroundGPS = ContextCompat.checkSelfPermission(
                applicationEx.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            // Either fine or coarse permission is enough. Without both, the service requests no
            // updates, staying in the foreground only below Android 14, and isRunning is left
            // unchanged.
            if ((permissionBackgroundGPS == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(
                    applicationEx.applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
            ) {
                val fusedLocationClient = LocationServices.getFusedLocationProviderClient(ApplicationEx.sharedInstance()!!)
                fusedLocationClient.requestLocationUpdates(createLocationRequest(), fusedLocationCallback, Looper.getMainLooper())
                // The cached last fix, if there is one, is broadcast once when the task completes,
                // so receivers can get a position before the first update arrives.
                fusedLocationClient.lastLocation.addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null){
                        broadcastNewLocation(task.result)
                    }
                }
                Log.d(TAG, "Location Service Started")
                isRunning = true
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand with a null intent, which the defaults above handle.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        val applicationEx = ApplicationEx.sharedInstance()
        if (applicationEx != null) {
            // Updates are removed only when the application singleton exists, using the same
            // callback object that was registered.
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(ApplicationEx.sharedInstance()!!)
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback)
        }
        if (foregroundStarted) {
            stopForeground(true)
            foregroundStarted = false
        }
        isRunning = false
        // STATUS_STOPPED is broadcast even when updates were never requested or the foreground was
        // never entered.
        broadcastServiceStatus(STATUS_STOPPED)
        Log.d(TAG, "Location Service Stopped")
    }

    /**
     * Called from onCreate and from every onStartCommand. Each call that gets past the permission
     * check broadcasts STATUS_STARTED, so one start usually sends two started messages.
     */
    private fun startForeground(backgroundMode: Boolean) {
        FirebaseCrashlytics.getInstance().log("Starting foreground activity: background mode is $backgroundMode")
        // From Android 14 on, the location type throws without a location permission, so the
        // service then stays out of the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // From Android Q on, the type argument declares this as a location foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                324562,
                getNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(324562, getNotification())
        }
        broadcastServiceStatus(STATUS_STARTED)
        foregroundStarted = true
    }

    private fun getNotification(): Notification {

        // The notification's tap target comes from the application singleton, so this fails if
        // that instance is missing.
        val applicationEx = ApplicationEx.sharedInstance()!!

        // The PendingIntent to launch our activity if the user selects this notification
        val pendingIntent: PendingIntent = applicationEx.createPendingIntentForStartupActivity()

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager

            // Low importance keeps the notification silent, and with lights and vibration off it
            // only sits in the shade.
            val channel = NotificationChannel(
                "channel_gps", "GPS",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            channel.setShowBadge(true)
            channel.enableLights(false)
            channel.enableVibration(false)
            // Creating a channel that already exists keeps the settings the user changed, so
            // calling this on every foreground start does not reset them.
            notificationManager.createNotificationChannel(channel)

            Notification.Builder(applicationContext, "channel_gps")
                .setSmallIcon(com.zaltavik.shared.mobile.R.drawable.app_icon_white)
                .setContentTitle(resources.getString(com.zaltavik.shared.mobile.R.string.ondago_using_gps))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build()
        } else {

            // Below Android O there are no channels, so NotificationCompat ignores the channel id;
            // this branch also uses a different title string.
            NotificationCompat.Builder(applicationContext, "channel_gps")
                .setSmallIcon(com.zaltavik.shared.mobile.R.drawable.app_icon_white)
                .setContentTitle(resources.getString(com.zaltavik.shared.mobile.R.string.currently_sharing_location))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build()
        }
        return notification
    }

    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()
        // Updates are asked for about once per second, and delivery can come as fast as every 800
        // ms when other apps request fixes.
        locationRequest.setInterval(1 * 1000)
        locationRequest.setFastestInterval(800)
        val priority: Int = when (gpsAccuracy) {
            GPSAccuracy.HIGH -> LocationRequest.PRIORITY_HIGH_ACCURACY
            GPSAccuracy.MEDIUM -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            GPSAccuracy.LOW -> LocationRequest.PRIORITY_LOW_POWER
            GPSAccuracy.ONLY_SIGNIFICANT_CHANGES -> LocationRequest.PRIORITY_NO_POWER
            // UNCHANGED keeps whatever priority LocationRequest.create() already set.
            GPSAccuracy.UNCHANGED -> locationRequest.priority
        }
        locationRequest.setPriority(priority)
        return locationRequest
    }

    private fun broadcastNewLocation(location: Location?) {
        location?.let { loc ->
            val latitude: Double = loc.latitude
            val longitude: Double = loc.longitude
            val horizontalAccuracy: Float = loc.accuracy
            val altitude: Double = loc.altitude

            var speed: Float = loc.speed
            // Speed accuracy is in meters per second; a reported 0 is treated as missing and
            // replaced, e.g. 0f becomes 0.2777778f.
            val speedAccuracyMetersPerSecond: Float = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || loc.speedAccuracyMetersPerSecond == 0f) { DEFAULT_SPEED_ACCURACY } else loc.speedAccuracyMetersPerSecond
            var bearing: Float = loc.bearing
            val speedThresholdReached: Boolean = GPSManagerCompassEngine.speedThresholdReached(speed, speedAccuracyMetersPerSecond)

            // Trace with a previous fix present: a slow fix resets the count to 0. A first fast
            // fix at 3 m/s sets it to 1 and reports speed 0.2777778 with the device bearing. The
            // next four fast fixes get a bearing computed from the previous fix and raise the
            // count from 2 to 5. After that, fast fixes keep the device bearing until a slow one
            // resets the count. A fast fix at count 0 with speed no more than 0.2777778 skips the
            // clamp and goes straight to the recomputed bearing.
            if (!speedThresholdReached) {
                numberOfValidSpeedMeasures = 0
            } else if (numberOfValidSpeedMeasures == 0 && speed > DEFAULT_SPEED_ACCURACY) {
                // Wait until the speed thresholds are reached before going in here: we are now on
                // the "entry speed" of the first point, so we init numberOfValidSpeedMeasures to 1
                numberOfValidSpeedMeasures++
                speed = DEFAULT_SPEED_ACCURACY
            } else {
                lastRetrievedLocation?.let { lastLoc ->
                    if (numberOfValidSpeedMeasures < 5){
                        // bearingTo returns -180 to 180 degrees; adding 360 and taking the
                        // remainder maps -90 to 270 and leaves 45 at 45.
                        bearing = (lastLoc.bearingTo(loc) + 360) % 360
                        numberOfValidSpeedMeasures++
                    }
                }
            }

            // Same rule as for speed: below Android O, or with a reported 0, the accuracy is 5
            // degrees.
            val bearingAccuracy: Float = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || loc.bearingAccuracyDegrees == 0f) {
                DEFAULT_BEARING_ACCURACY
            } else {
                loc.bearingAccuracyDegrees
            }

            // location has changed so we broadcast it
            val broadcastIntent = Intent(MESSAGE_INTENT_FILTER).apply {
                putExtra(MESSAGE_COMMAND, MESSAGE_COMMAND_HANDLE_NEW_LOCATION)
                putExtra(MESSAGE_LATITUDE, latitude)
                putExtra(MESSAGE_LONGITUDE, longitude)
                putExtra(MESSAGE_ALTITUDE, altitude)
                putExtra(MESSAGE_HORIZONTAL_ACCURACY, horizontalAccuracy)
                putExtra(MESSAGE_BEARING, bearing)
                putExtra(MESSAGE_BEARING_ACCURACY, bearingAccuracy)
                putExtra(MESSAGE_SPEED, speed)
                putExtra(MESSAGE_SPEED_ACCURACY, speedAccuracyMetersPerSecond)
            }

            // Delivery is in-process, and receivers of MESSAGE_INTENT_FILTER read the command
            // first to tell this from a status message.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

            // Stored after sending, so the next bearing is measured from this fix even if it was
            // slow.
            lastRetrievedLocation = loc
        }
    }

    /**
     * Status messages share the action with location messages but carry
     * MESSAGE_COMMAND_BROADCAST_STATUS and a status string in place of coordinates.
     */
    private fun broadcastServiceStatus(statusString: String) {
        val broadcastIntent = Intent(MESSAGE_INTENT_FILTER)
        broadcastIntent.putExtra(MESSAGE_COMMAND, MESSAGE_COMMAND_BROADCAST_STATUS)
        broadcastIntent.putExtra(MESSAGE_STATUS, statusString)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }
}
