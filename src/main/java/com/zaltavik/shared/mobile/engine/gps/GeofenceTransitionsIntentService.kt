/*
 * Handles geofencing events one intent at a time on IntentService's worker thread. Each enter or
 * exit transition is re-sent as one local broadcast per triggering geofence, with the same action
 * string and extras as GeofenceTransitionsBroadcastReceiver. Unlike the receiver, an event with an
 * error is logged and then still read, and the broadcast goes through this service's own context.
 * onCreate builds a GoogleApiClient for the Wearable API with this class as its connection
 * callbacks, and those callbacks only log.
 */
package com.zaltavik.shared.mobile.engine.gps

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.wearable.Wearable

/**
 * Listener for geofence transition changes.
 *
 *
 * Sends a local broadcast with the geofence id and transition for each triggering geofence.
 */
class GeofenceTransitionsIntentService :
    IntentService("GeofenceTransitionsIntentService"),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    private var googleApiClient: GoogleApiClient? = null

    /**
     * Keys and values match GeofenceTransitionsBroadcastReceiver, so listeners cannot tell which
     * of the two sent a message.
     */
    companion object {
        // Constants used to build and send broadcast message
        const val MESSAGE_INTENT_FILTER = "com.raldelio.ondago.engine.gps.GeofenceTransitionsIntentService"
        const val MESSAGE_ID = "id"
        const val MESSAGE_ACTION = "action"
        const val ACTION_ENTER_GEOFENCE = "enterGeofence"
        const val ACTION_EXIT_GEOFENCE = "exitGeofence"

        private const val TAG = "Geofence Intent Service"

    }

    @Deprecated("Deprecated in Java")
    override fun onCreate() {
        super.onCreate()

        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        Log.d(TAG, "Service created")
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        // IntentService may pass a null intent when the service is restarted; in that case nothing
        // is done.
        if (intent != null) {
            val geofencingEvent = GeofencingEvent.fromIntent(intent)!!

            // Only the error code is logged. Processing goes on, so the transition and triggering
            // geofences are still read from the same event.
            if (geofencingEvent.hasError()) {
                Log.e(TAG, "Error code: " + geofencingEvent.errorCode)
            }

            val geofenceTransition = geofencingEvent.geofenceTransition

            Log.d(TAG, "Geofence transition received")
            // Only enter and exit are forwarded; dwell and any other value reach the else branch
            // and are logged.
            if (geofenceTransition in listOf(
                    Geofence.GEOFENCE_TRANSITION_ENTER,
                    Geofence.GEOFENCE_TRANSITION_EXIT
                )
            ) {
                val triggeringGeofences = geofencingEvent.triggeringGeofences
                for (geofence in triggeringGeofences!!) {
                    val geoID = geofence.requestId

                    // We broadcast the info locally.
                    val broadcastIntentToMainActivity =
                        Intent(MESSAGE_INTENT_FILTER)
                    broadcastIntentToMainActivity.putExtra(MESSAGE_ID, geoID)
                    when (geofenceTransition) {
                        Geofence.GEOFENCE_TRANSITION_ENTER -> broadcastIntentToMainActivity.putExtra(
                            MESSAGE_ACTION, ACTION_ENTER_GEOFENCE
                        )
                        Geofence.GEOFENCE_TRANSITION_EXIT -> broadcastIntentToMainActivity.putExtra(
                            MESSAGE_ACTION, ACTION_EXIT_GEOFENCE
                        )
                    }
                    // LocalBroadcastManager delivers within the process, and receivers run on the
                    // main thread, not on this worker thread.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntentToMainActivity)
                }
            } else {
                // Log the error.
                Log.e(TAG, "Geofence transition of unsupported type.")
            }
        }
    }

    /**
     * The three connection callbacks only log, so a connection that succeeds, is suspended or
     * fails has no other effect here.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.d(TAG, "Connected")
    }

    override fun onConnectionSuspended(i: Int) {
        Log.d(TAG, "Connection suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "Connection failed")
    }
}
