/*
 * Records GPS activities from the map's recorder panel and checks what was saved and exported.
 * Each recording goes through record: Start, an answer to the location permission request
 * delivered by reflection the way the system returns it, gpsFix broadcasts, Stop, then the save
 * steps, waiting until the user's saved activities reach the expected count. Saved activities are
 * read back through the app's own recorded activity service, and the export is read from the
 * shared content URI. MapActionsTest reuses gpsFix, latestDialog, texts and answerLocationAccess,
 * which are package-visible for that.
 */
package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zaltavik.ondago.application.JobSteps.clickText;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSRecorderResources;
import com.raldelio.ondagocommon.gps.GPSResources;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.activity.ActivityEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * From the map, the record button's panel records GPS activities of a signed-in user (the
 * app asks for location access each time; the test answers the system dialog as the user does, and
 * plays the device's location service handing fixes to the app), saves them to the user's
 * activities, and a saved activity is exported as GPX.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRecordingTest extends AppTest {

    /**
     * Both location permissions, in the order the permission result reports them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void recordsTwoActivitiesOnTheMapAfterARefusedLocationAccess() throws Exception {
        // The uid of the created user owns the saved activities that savedActivities loads.
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret1").getResult().getUser().getUid();
        subscribeToPro();
        // Granting here only lets the map open; the recorder still asks when recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        NewMapActivity map = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        map.findViewById(R.id.record_activity_button).performClick();
        View panel = map.findViewById(R.id.gps_recorder_view);

        // The user first refuses location access: nothing is recorded and the panel offers Start again.
        panel.findViewById(R.id.start_recording_button).performClick();
        // A refusal sets both permissions to denied before the result reaches the activity.
        answerLocationAccess(map, false);
        clickText(latestDialog(), engine().resourceManager().getString(GPSResources.NOT_NOW_BUTTON));
        assertTrue(texts(latestDialog()).contains(engine().resourceManager().getString(GPSRecorderResources.RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE)));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.start_recording_button).getVisibility());

        // Three fixes 0.01 degrees of latitude apart: about 1112 m per step, about 2224 m in all.
        record(map, panel, uid, 1, new double[][]{{45.50, -73.60}, {45.51, -73.60}, {45.52, -73.60}});
        // The panel is closed and reopened, so the second recording starts from a fresh panel.
        map.findViewById(R.id.gps_recorder_view).findViewById(R.id.close_button).performClick();
        idle();
        map.findViewById(R.id.record_activity_button).performClick();
        // Two fixes 0.01 degrees apart give about 1112 m; saved becomes 2 because the first
        // activity is still stored.
        record(map, panel, uid, 2, new double[][]{{45.52, -73.60}, {45.53, -73.60}});

        List<RecordedActivity> saved = savedActivities(uid);
        assertEquals(2, saved.size());
        double[] distances = {saved.get(0).getTotalDistanceInMeters(), saved.get(1).getTotalDistanceInMeters()};
        // Distances are sorted because the loaded order of the activities is not relied on.
        java.util.Arrays.sort(distances);
        assertEquals(1112, distances[0], 20);
        // Tolerances of 20 m and 40 m cover the difference between the app's distance computation
        // and the spherical approximation used for these expectations.
        assertEquals(2224, distances[1], 40);
    }

    @Test
    public void savedActivityIsExportedAsGpx() throws Exception {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret1").getResult().getUser().getUid();
        subscribeToPro();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        NewMapActivity map = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        map.findViewById(R.id.record_activity_button).performClick();
        // Two fixes differing in both latitude and longitude, so the export is checked on both
        // coordinates.
        record(map, map.findViewById(R.id.gps_recorder_view), uid, 1, new double[][]{{45.50, -73.60}, {45.51, -73.61}});
        View panel = map.findViewById(R.id.gps_recorder_view);
        panel.findViewById(R.id.details_button).performClick();
        View share = panel.findViewById(R.id.share_button);
        // The share button appears asynchronously after the details open.
        NewMapActivityTest.waitUntil(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        idle();

        Intent chooser = nextStartedActivity(map);
        assertNotNull("nothing shared", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx", send.getType());
        String gpx;
        // The GPX comes as a content URI in EXTRA_STREAM and is read through the content resolver
        // as UTF-8.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            gpx = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Coordinates are written with seven decimals, so 45.51 appears as 45.5100000.
        assertTrue(gpx, gpx.contains("lat=\"45.5000000\" lon=\"-73.6000000\"") && gpx.contains("lat=\"45.5100000\" lon=\"-73.6100000\""));
    }

    /** Start, the user allows location access, the fixes, Stop, "Edit & Save", Save. */
    private static void record(Activity map, View panel, String uid, int saved, double[][] fixes) throws Exception {
        // Pending work runs before Start is clicked.
        idle();
        panel.findViewById(R.id.start_recording_button).performClick();
        answerLocationAccess(map, true);
        for (double[] fix : fixes) {
            gpsFix(fix[0], fix[1]);
        }
        panel.findViewById(R.id.stop_recording_button).performClick();
        idle();
        panel.findViewById(R.id.terminate_button).performClick();
        // Save is clicked once isShown reports it on screen, including its parents being visible.
        NewMapActivityTest.waitUntil(() -> panel.findViewById(R.id.save_button).isShown());
        panel.findViewById(R.id.save_button).performClick();
        // saved is the expected total count of the user's activities, not the number saved by this
        // call.
        NewMapActivityTest.waitUntil(() -> savedActivities(uid).size() == saved);
    }

    /**
     * The user answers the system's location permission dialog the app opened (Robolectric's
     * permission controller has no one to answer it): the result goes back to the activity as the
     * system delivers it.
     */
    static void answerLocationAccess(Activity activity, boolean allow) throws Exception {
        idle();
        // The request must have been made as an activity started for result, otherwise there is
        // nothing to answer.
        assertNotNull("the app did not ask for location access", shadowOf(activity).getNextStartedActivityForResult());
        if (allow) {
            // The application's permissions are set to match the answer, so later permission
            // checks by the app agree with the delivered result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        }
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, one entry for
        // each permission in LOCATION.
        int answer = allow ? 0 : -1;
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer});
        // dispatchActivityResult is a hidden Activity method looked up by its signature; a change
        // to that signature makes this throw NoSuchMethodException.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        // The "@android:requestPermissions:" who prefix routes the result to
        // onRequestPermissionsResult, and the request code must equal the one the app asked with.
        dispatch.invoke(activity, "@android:requestPermissions:", ActivityEx.ACCESS_LOCATION_REQUEST_CODE, Activity.RESULT_OK, result, "permission answered");
        idle();
    }

    /** A fix as the device's location service hands it to the app (LocationService's broadcast). */
    static void gpsFix(double latitude, double longitude) {
        // Every fix carries the same altitude of 300.0 and horizontal accuracy of 5, with only
        // latitude and longitude varying.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.raldelio.ondago.engine.gps.LocationService").putExtra("command", 1)
                        .putExtra("locationServiceLatitude", latitude).putExtra("locationServiceLongitude", longitude)
                        .putExtra("locationServiceAltitude", 300.0).putExtra("locationServiceHorizontalAccuracy", 5f));
        idle();
    }

    static View latestDialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        // The decor view spans the whole dialog window, so title, message and buttons are all
        // searchable below it.
        return dialog.getWindow().getDecorView();
    }

    static String texts(View root) {
        // The texts under root as JobSteps.textsIn joins them, used for contains checks.
        return com.zaltavik.ondago.application.JobSteps.textsIn(root);
    }

    /** The user's activities as the app reads them back from the Firestore stand-in. */
    private static List<RecordedActivity> savedActivities(String uid) {
        // The reference stays null until the success callback sets the list, which is what the
        // wait checks.
        AtomicReference<List<RecordedActivity>> result = new AtomicReference<>();
        engine().recordedActivityService().loadAllRecordedActivities(uid, new BaseOndagoAPIService.ReadCallback<List<RecordedActivity>>() {
            @Override
            public void handleSuccess(List<RecordedActivity> activities) {
                result.set(activities);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A load failure is rethrown as an AssertionError carrying the error's text.
                throw new AssertionError(String.valueOf(error));
            }
        });
        // The limit of the wait is 5000.
        waitUntil("the user's activities", () -> result.get() != null, 5000);
        return result.get();
    }
}
