/*
 * Turns geofence transition intents into app-local broadcasts. Each enter or exit event yields one
 * LocalBroadcastManager message per triggering geofence, with the geofence request id under
 * MESSAGE_ID and enterGeofence or exitGeofence under MESSAGE_ACTION. The action string equals the
 * one in GeofenceTransitionsIntentService, so one local listener can take messages from either
 * class.
 */
package com.zaltavik.ondago.engine.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zaltavik.ondago.OndagoApplication;

@Deprecated
public class GeofenceTransitionsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action of the local broadcast; listeners registered with LocalBroadcastManager for this
     * action receive the id and action extras.
     */
    public static final String MESSAGE_INTENT_FILTER = "com.zaltavik.ondago.engine.gps.GeofenceTransitionsIntentService";
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_ACTION = "action";
    public static final String ACTION_ENTER_GEOFENCE = "enterGeofence";
    public static final String ACTION_EXIT_GEOFENCE = "exitGeofence";

    private static final String TAG = "GeofenceTransitionsBR";


    @Override
    public void onReceive(Context context, Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Events that report an error are dropped with no log entry and no broadcast.
        if (!event.hasError()) {

            int transition = event.getGeofenceTransition();

            Log.d(TAG, "Geofence transition received");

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
                    // Sent through the LocalBroadcastManager of the OndagoApplication instance's
                    // context rather than the context passed to onReceive.
                    Context applicationContext = OndagoApplication.sharedInstance().getApplicationContext();
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(i);
                }
            } else {
                Log.e(TAG, "Geofence transition of unsupported type.");
            }
        }
    }

}
