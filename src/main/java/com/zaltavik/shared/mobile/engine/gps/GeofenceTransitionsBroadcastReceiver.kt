/*
 * Turns a geofencing event delivered by broadcast into one local broadcast per triggering
 * geofence. Each broadcast carries the geofence request id under MESSAGE_ID and an enter or exit
 * action under MESSAGE_ACTION. Only enter and exit transitions are forwarded; other transitions
 * are logged, and events with an error are dropped without a log. Sending goes through the
 * LocalBroadcastManager of the application singleton, so only in-process receivers registered for
 * MESSAGE_INTENT_FILTER see the messages.
 */
package com.zaltavik.shared.mobile.engine.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.zaltavik.shared.mobile.application.ApplicationEx

/**
 * Receives geofence transitions and, for each triggering geofence, sends a local broadcast
 * with the geofence id and whether it was entered or exited.
 */
class GeofenceTransitionsBroadcastReceiver : BroadcastReceiver() {

    /**
     * These keys, values and the action string are the same as in
     * GeofenceTransitionsIntentService, so a receiver registered for MESSAGE_INTENT_FILTER gets
     * messages from either class and reads them with the same extras.
     */
    companion object {
        // Constants used to build and send broadcast message
        const val MESSAGE_INTENT_FILTER = "com.raldelio.ondago.engine.gps.GeofenceTransitionsIntentService"
        const val MESSAGE_ID = "id"
        const val MESSAGE_ACTION = "action"
        const val ACTION_ENTER_GEOFENCE = "enterGeofence"
        const val ACTION_EXIT_GEOFENCE = "exitGeofence"

        private const val TAG = "GeofenceTransitionsBR"
    }

    override fun onReceive(context: Context, intent: Intent) {

        val geofencingEvent = GeofencingEvent.fromIntent(intent)!!

        if (!geofencingEvent.hasError()) {
            val geofenceTransition = geofencingEvent.geofenceTransition

            Log.d(TAG, "Geofence transition received")
            // Dwell and any other transition value go to the else branch. One event can name
            // several geofences: two entered at once yield two broadcasts, each with its own id
            // and ACTION_ENTER_GEOFENCE.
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
                    // If the application singleton or its context is unavailable, the broadcast
                    // for that geofence is dropped without any log.
                    val applicationEx = ApplicationEx.sharedInstance()
                    if (applicationEx != null && applicationEx.getApplicationContext() != null) {
                        LocalBroadcastManager.getInstance(applicationEx.getApplicationContext())
                            .sendBroadcast(broadcastIntentToMainActivity)
                    }
                }
            } else {
                // Log the error.
                Log.e(TAG, "Geofence transition of unsupported type.")
            }
        }
    }
}
