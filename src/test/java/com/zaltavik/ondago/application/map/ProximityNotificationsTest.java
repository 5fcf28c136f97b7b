/*
 * Checks a summit hut's two proximity push notifications end to end. A JSON route on ContentServer
 * serves the bundle archive with both notifications added to the hut, and it is set before the map
 * link opens so the download finds it. The device's last fix is placed inside the areas. Alarms
 * aimed at LocalNotificationPublisher are then fired by hand, and NotificationManager's shadow is
 * read. Next, a Play services exit intent goes to GeofenceTransitionsBroadcastReceiver, and due
 * alarms are fired again so the second notification can appear.
 */
package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.engine.gps.GeofenceTransitionsBroadcastReceiver;
import com.zaltavik.ondago.engine.notification.NotificationSystemImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Proximity notifications of a map object. The test bundle's summit hut carries a "near"
 * and a "leavingGeofence" push notification; the map opened from its link registers their
 * geofences. The user standing at the hut gets the first; when the device's geofencing (Play
 * services, played here) reports leaving the area, the first is withdrawn and the second posted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityNotificationsTest extends AppTest {

    /**
     * NotificationManager is read with this string's hashCode as the notification id; the string
     * ends with the id "welcome" given to the hut's "near" notification below.
     */
    private static final String NEAR = "testvalley_main_summit-hut_welcome";
    /**
     * Ends with the id "goodbye" of the hut's "leavingGeofence" notification.
     */
    private static final String LEAVING = "testvalley_main_summit-hut_goodbye";

    @Test
    public void enteringTheHutAreaPostsItsNotificationAndLeavingPostsTheOther() throws Exception {
        serveTheBundleWithHutNotifications();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The device's last fix is 50 m from the hut, inside both 200 m areas.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5204, -73.62));

        // Opening the link downloads the served archive, so the hut's notifications only exist
        // from this call on.
        NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        // Notifications reach NotificationManager through alarms, so none is visible until the
        // scheduled ones are fired here.
        postDueNotifications();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification near = shadowOf(notifications).getNotification(NEAR.hashCode());
        assertNotNull("no notification near the hut", near);
        assertEquals("Summit hut", shadowOf(near).getContentTitle().toString());
        assertEquals("You are near the hut", shadowOf(near).getContentText().toString());
        // Before any exit report, only the "near" notification may be posted.
        assertNull(shadowOf(notifications).getNotification(LEAVING.hashCode()));

        // The user walks 2 km away: the device reports leaving both areas.
        new GeofenceTransitionsBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, fix(45.54, -73.62), NEAR, LEAVING));
        // Runs the work the receiver posted, so any alarms it schedules exist before they are
        // looked up.
        idle();
        postDueNotifications();

        // Leaving must both withdraw the first notification and post the second, so each is
        // checked.
        assertNull("the near notification stays after leaving", shadowOf(notifications).getNotification(NEAR.hashCode()));
        Notification leaving = shadowOf(notifications).getNotification(LEAVING.hashCode());
        assertNotNull("no notification on leaving the hut", leaving);
        assertEquals("See you soon", shadowOf(leaving).getContentText().toString());
    }

    /** The bundle store serves the test bundle's archive with the two notifications on the summit hut. */
    private static void serveTheBundleWithHutNotifications() throws Exception {
        // Resolved against the test's working directory, one level up into the stubs folder.
        File content = new File("../stubs/server/mapbundles/testvalley/content").getCanonicalFile();
        JSONObject map = new JSONObject(new String(Files.readAllBytes(new File(content, "map_main.json").toPath()), StandardCharsets.UTF_8));
        // The hut is the first child of the first top-level object in map_main.json.
        JSONObject hut = map.getJSONArray("objects").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        hut.put("notifications", new JSONArray()
                .put(notification("welcome", "near", "You are near the hut"))
                .put(notification("goodbye", "leavingGeofence", "See you soon")));
        // The archive is built in memory with only two entries: the altered map JSON and the
        // unchanged credits page.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("map_main.json"));
            zip.write(map.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/credits.html"));
            zip.write(Files.readAllBytes(new File(content, "assets/credits.html").toPath()));
        }
        // Each request to this path is answered 200 with the same archive bytes.
        ContentServer.route("/mapbundles/testvalley/content.omb",
                exchange -> ContentServer.send(exchange, 200, "application/octet-stream", archive.toByteArray()));
    }

    /**
     * Both notifications use a 200 m radius and the English title "Summit hut"; only id, trigger
     * and message differ.
     */
    private static JSONObject notification(String id, String when, String message) throws Exception {
        return new JSONObject().put("id", id).put("type", "push").put("when", when).put("nearRadius", 200)
                .put("title", new JSONObject().put("en", "Summit hut")).put("message", new JSONObject().put("en", message));
    }

    /**
     * Each fix has 5 m accuracy and is stamped with the current time. Latitude offsets set the
     * distances: 45.5204 is 0.0004° (about 44 m) north of the hut, and 45.54 is 0.02° (about 2.2
     * km) north.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The intent Play services sends to the app's geofence receiver for a transition. */
    private static Intent transition(int transition, Location where, String... geofenceIds) {
        // The geofence_list extra holds a list of byte arrays, each one a marshalled geofence.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : geofenceIds) {
            // Every geofence is centred on the hut (45.52, -73.62) with a 200 m radius, and only
            // its request id varies, so the receiver tells the notifications apart by id.
            Parcelable geofence = (Parcelable) new Geofence.Builder().setRequestId(id)
                    .setCircularRegion(45.52, -73.62, 200).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
            Parcel parcel = Parcel.obtain();
            geofence.writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // marshall has already copied the bytes out, so the parcel can be returned to the
            // pool.
            parcel.recycle();
        }
        return new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", where);
    }

    /** The alarms of the pushed notifications go off (they are set one second ahead). */
    private static void postDueNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // The loop works on a copy because cancel removes entries from the scheduled list during
        // iteration.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose explicit component is LocalNotificationPublisher are fired. Other
            // alarms, and intents with no component, stay scheduled.
            if (fired.getComponent() != null && NotificationSystemImpl.LocalNotificationPublisher.class.getName().equals(fired.getComponent().getClassName())) {
                // The alarm is cancelled before delivery so a later call does not fire it a second
                // time.
                alarmManager.cancel(alarm.operation);
                new NotificationSystemImpl.LocalNotificationPublisher().onReceive(app, fired);
            }
        }
        // Runs whatever the publisher posted, so the notifications are visible to the assertions
        // that follow.
        idle();
    }
}
