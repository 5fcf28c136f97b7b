/*
 * A test saves two one-hour activities for a new user through the app's recorded-activity service,
 * then opens My activities. It checks the row order and the summed distance shown in the stats
 * list. It then opens the record settings from the list's settings button, moves the GPS accuracy
 * slider to LOW and reads that choice back from the settings manager. The save helper waits until
 * the service reports success, so both activities are stored before the list screen opens.
 */
package com.zaltavik.ondago.application.recordactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.JobSteps.textsIn;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.application.recordedactivity.MyActivitiesResources;
import com.raldelio.ondagocommon.application.settings.RecordActivitySettingsResources;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.xw.repo.BubbleSeekBar;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.settings.RecordActivitySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Profile → My activities lists the user's saved activities (newest first) with their totals;
 * its settings button opens the record settings, where a changed GPS accuracy is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MyActivitiesActivityTest extends AppTest {

    @Test
    public void listsSavedActivitiesWithTotalsAndStoresTheRecordSettings() throws Exception {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret1").getResult().getUser().getUid();
        // The second activity starts 40,000,000 ms later than the first, so newest-first order
        // puts Evening ride in row 0 and Morning ride in row 1.
        save(uid, "Morning ride", 1_700_000_000_000L, 12_000);
        save(uid, "Evening ride", 1_700_040_000_000L, 8_000);
        subscribeToPro();

        engine().navigationManager().navigateToMyActivities(); // the profile's "My activities" row
        MyActivitiesActivity list = open(null, MyActivitiesActivity.class);
        ResourceManager resources = engine().resourceManager();
        assertEquals(resources.getString(MyActivitiesResources.MAIN_TITLE), list.getSupportActionBar().getTitle().toString());
        RecyclerView rows = list.findViewById(R.id.recycler_list_view);
        // The activities load asynchronously, so the list is laid out again on each poll until it
        // shows both rows, for up to 10000 ms.
        waitUntil("the saved activities listed", () -> layOut(rows).getChildCount() == 2, 10000);
        assertTrue(textsIn(rows.getChildAt(0)).contains("Evening ride"));
        assertTrue(textsIn(rows.getChildAt(1)).contains("Morning ride"));
        String stats = textsIn(layOut(list.findViewById(R.id.stats_list)));
        // 12,000 m plus 8,000 m gives 20,000 m, formatted by the resource manager, so the check
        // follows whatever measurement unit is set.
        assertTrue(stats, stats.contains(resources.formatDistance(20_000)));
        assertTrue(stats, stats.contains(resources.getString(MyActivitiesResources.NB_ACTIVITIES_LABEL)));

        list.findViewById(R.id.settings_button).performClick();
        RecordActivitySettingsActivity settings = open(list, RecordActivitySettingsActivity.class);
        assertEquals(resources.getString(RecordActivitySettingsResources.TITLE), settings.getTitle().toString());
        RecyclerView settingRows = layOut((RecyclerView) settings.findViewById(R.id.vertical_scroll_layout));
        // The first settings row holds the accuracy slider.
        BubbleSeekBar accuracy = settingRows.getChildAt(0).findViewById(R.id.slider);
        // Setting the progress to LOW's value acts as the user's drag, and idle lets the change
        // reach the settings manager before it is read back.
        accuracy.setProgress(GPSManager.GPSAccuracy.LOW.getValue());
        idle();
        assertEquals(GPSManager.GPSAccuracy.LOW, engine().settingsManager().getRecordActivityGPSAccuracy());
    }

    /** Saves an activity of one segment through the app's own service, as the recorder's save does. */
    private static void save(String uid, String name, long start, double meters) {
        // Builds one segment with two points an hour apart, at altitudes 400 and 420. The
        // activity's total distance is the meters argument, set apart from these points.
        RecordedActivitySegment segment = new RecordedActivitySegment();
        segment.setId("0");
        segment.setStartTime(start);
        segment.setEndTime(start + 3_600_000L);
        segment.setGeoPoints(Arrays.asList(new GeoPoint(new Location(46.5, 6.6), 400, start),
                new GeoPoint(new Location(46.6, 6.7), 420, start + 3_600_000L)));
        RecordedActivity activity = new RecordedActivity();
        activity.setName(name);
        activity.setStartTime(start);
        activity.setEndTime(start + 3_600_000L);
        activity.setTotalDistanceInMeters(meters);
        activity.setSegments(Collections.singletonList(segment));
        // A one-element array lets the anonymous callback set a flag the method can poll, because
        // a captured local must be effectively final.
        final boolean[] saved = new boolean[1];
        engine().recordedActivityService().saveRecordedActivity(uid, activity, new BaseOndagoAPIService.WriteCallback() {
            @Override
            public void handleSuccess() {
                saved[0] = true;
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A failed save throws an AssertionError that carries the service's error.
                throw new AssertionError(String.valueOf(error));
            }
        });
        // The wait lasts up to 5000 ms, so the caller's next step finds the activity stored.
        waitUntil("the activity saved", () -> saved[0], 5000);
    }
}
