/*
 * Handles geofence transitions on the IntentService worker thread and relays them as local
 * broadcasts. For an enter or exit event it sends one message per triggering geofence, carrying
 * the request id and an enterGeofence or exitGeofence action, to listeners registered for
 * MESSAGE_INTENT_FILTER. onCreate builds a Google API client for the Wearable API with this
 * service as its connection listener, and the three connection callbacks only log. The message
 * constants match those in GeofenceTransitionsBroadcastReceiver.
 */
package com.zaltavik.ondago.engine.gps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.wearable.Wearable;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@Deprecated
public class GeofenceTransitionsIntentService
        extends IntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String MESSAGE_INTENT_FILTER = "com.zaltavik.ondago.engine.gps.GeofenceTransitionsIntentService";
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_ACTION = "action";
    public static final String ACTION_ENTER_GEOFENCE = "enterGeofence";
    public static final String ACTION_EXIT_GEOFENCE = "exitGeofence";

    private static final String TAG = "Geofence Intent Service";


    /**
     * Built in onCreate with this service as both connection and failure listener; onHandleIntent
     * does not use it.
     */
    private GoogleApiClient googleApiClient;


    public GeofenceTransitionsIntentService() {
        // IntentService uses this name for its worker thread.
        super("GeofenceTransitionsIntentService");
    }


    @Override
    public void onCreate() {

        super.onCreate();
        googleApiClient=new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        Log.d(TAG, "Service created");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // A null event is ignored.
        if (event != null) {
            // An error is only logged; the transition check below still runs on the same event.
            if (event.hasError()) {
                int errorCode = event.getErrorCode();
                Log.e(TAG, "Error code: " + errorCode);
            }

            int transition = event.getGeofenceTransition();

            Log.d(TAG, "Geofence transition received");

            // Dwell and any other transition type fall to the else branch and send nothing.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                for (Geofence geofence : event.getTriggeringGeofences()) {

                    String id = geofence.getRequestId();

                    Intent i = new Intent(MESSAGE_INTENT_FILTER);
                    i.putExtra(MESSAGE_ID, id);
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        i.putExtra(MESSAGE_ACTION, ACTION_ENTER_GEOFENCE);
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        i.putExtra(MESSAGE_ACTION, ACTION_EXIT_GEOFENCE);
                    }
                    // Each triggering geofence gets its own broadcast, so an event with three
                    // geofences sends three messages.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
            } else {
                Log.e(TAG, "Geofence transition of unsupported type.");
            }
        }
    }


    @Override
    public void onConnected(Bundle bundle) {

        Log.d(TAG, "Connected");
    }


    @Override
    public void onConnectionSuspended(int cause) {

        Log.d(TAG, "Connection suspended");
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Log.d(TAG, "Connection failed");
    }

}
