/*
 * Drives the GPS tracker screen end to end against the local ContentServer: openTracker signs a
 * driver in, points the app at localhost and opens the screen, then each test taps the screen's
 * buttons, answers its dialogs and feeds location fixes by broadcast. Results are checked on both
 * sides: in the texts the screen lays out and in what DevicePoolServer and TraccarServer recorded.
 * Every wait goes through waitFor, so a step that never happens fails with its description instead
 * of hanging.
 */
package com.zaltavik.ondago.application.gpstracker;

import static com.zaltavik.ondago.application.JobSteps.clickText;
import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static com.zaltavik.ondago.application.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.application.gpstracker.GPSTrackerResources;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.gps.LocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import localserver.DevicePoolServer;
import localserver.TraccarServer;

/**
 * The hamburger's tracker screen shows an unregistered device; starting asks to register it, the
 * registration joins the Evouala device pool (the same screen then shows the pool's expiration date), the tracker
 * runs and, once stopped, has sent the position it recorded to the Evouala fleet API and to the Traccar server; a
 * device whose registration has expired shows so.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerActivityTest extends AppTest {

    @Test
    public void registersTheDeviceAndSendsItsPositionsToTheFleetServers() throws Exception {
        // openTracker must come first: it sets the server name and the location permissions the
        // tracker needs before the screen opens.
        RecyclerView rows = openTracker();
        ResourceManager resources = engine().resourceManager();
        // The status text is only read from laid-out rows, so layOut is re-applied on each poll to
        // pick up rows the adapter added since.
        waitFor("the unregistered status", () -> textsIn(layOut(rows)).contains(resources.getString(GPSTrackerResources.NOT_REGISTERED)));

        clickText(rows, resources.getString(GPSTrackerResources.START_BUTTON_LABEL));
        // Registration is only offered as a question after Start; the positive button both
        // registers the device in the pool and lets the tracker start.
        answer(resources.getString(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_MESSAGE), DialogInterface.BUTTON_POSITIVE);
        waitFor("the running tracker", () -> engine().gpsTracker().isRunning());
        DevicePoolServer pool = ContentServer.server(DevicePoolServer.class);
        // The pool keys its devices by device id; the tests rely on this id for the registering
        // device, and the expired test switches the id to reach a different pool record.
        JSONObject device = pool.devices().get("0123456789abcdef");
        assertEquals("active", device.getString("status"));
        assertEquals("2099-12-31", device.getString("expiration_date"));
        // The expected text is built with the app's own formatDate so the check holds whatever
        // date format the resources use; the pool's "2099-12-31" is parsed with the same
        // yyyy-MM-dd pattern it was stored in.
        String expiration = resources.formatDate(new SimpleDateFormat("yyyy-MM-dd").parse("2099-12-31"));
        waitFor("the pool's expiration date on the same screen", () -> textsIn(layOut(rows)).contains(expiration));

        // The device's location service reports a fix, then the driver stops the tracker.
        fix(45.52, -73.62);
        clickText(rows, resources.getString(GPSTrackerResources.STOP_BUTTON_LABEL));

        // Positions reach the servers only after Stop, so the wait comes after the click; the
        // first entry is the fix sent above.
        waitFor("the fleet API send", () -> !pool.positions("0123456789abcdef").isEmpty());
        Map<String, String> sent = pool.positions("0123456789abcdef").get(0);
        // Both servers report coordinates as strings, so 45.52 and -73.62 are compared as their
        // decimal texts.
        assertEquals(List.of("45.52", "-73.62"), List.of(sent.get("lat"), sent.get("lon")));
        TraccarServer traccar = ContentServer.server(TraccarServer.class);
        waitFor("the Traccar send", () -> !traccar.positions().isEmpty());
        Map<String, String> reported = traccar.positions().get(0);
        // The position's id is the device id the pool registered, which ties the position to the
        // registered device.
        assertEquals(List.of("0123456789abcdef", "45.52", "-73.62"), List.of(reported.get("id"), reported.get("lat"), reported.get("lon")));
    }

    /** The pool's device registered until 2021-03-31 shows as expired. */
    @Test
    public void deviceOfAnExpiredRegistrationShowsItsExpiry() throws Exception {
        // Setting ANDROID_ID before openTracker makes the app identify as the device whose pool
        // record is expired.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
        RecyclerView rows = openTracker();
        waitFor("the expired status", () -> textsIn(layOut(rows)).contains(engine().resourceManager().getString(GPSTrackerResources.EXPIRED)));
        // The screen text and the tracker's own flag are both checked, so the UI and the engine
        // must agree.
        assertTrue(engine().gpsTracker().isDeviceExpired());
    }

    /** Stopped and started again, the tracker marks the first position of the new run as the ignition start. */
    @Test
    public void restartedTrackerMarksItsFirstPositionAsTheIgnitionStart() throws Exception {
        RecyclerView rows = openTracker();
        ResourceManager resources = engine().resourceManager();
        waitFor("the unregistered status", () -> textsIn(layOut(rows)).contains(resources.getString(GPSTrackerResources.NOT_REGISTERED)));
        clickText(rows, resources.getString(GPSTrackerResources.START_BUTTON_LABEL));
        answer(resources.getString(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_MESSAGE), DialogInterface.BUTTON_POSITIVE);
        waitFor("the running tracker", () -> engine().gpsTracker().isRunning());
        fix(45.52, -73.62);
        clickText(layOut(rows), resources.getString(GPSTrackerResources.STOP_BUTTON_LABEL));
        // The test waits for the tracker to report stopped before Start, so the second Start
        // begins a new run rather than acting on the first one.
        waitFor("the stopped tracker", () -> !engine().gpsTracker().isRunning());

        clickText(layOut(rows), resources.getString(GPSTrackerResources.START_BUTTON_LABEL));
        waitFor("the tracker running again", () -> engine().gpsTracker().isRunning());
        // The fixes of the second run are spaced more than a second apart, and the first one
        // follows the restart by more than a second.
        Thread.sleep(1100);
        fix(45.62, -73.72);
        Thread.sleep(1100);
        fix(45.63, -73.73);
        clickText(layOut(rows), resources.getString(GPSTrackerResources.STOP_BUTTON_LABEL));

        TraccarServer traccar = ContentServer.server(TraccarServer.class);
        // Only the first fix of the second run has latitude 45.62, so matching on it isolates that
        // run's first position among everything the server received.
        waitFor("the new run's first position", () -> traccar.positions().stream().anyMatch(p -> "45.62".equals(p.get("lat"))));
        Map<String, String> first = traccar.positions().stream().filter(p -> "45.62".equals(p.get("lat"))).findFirst().get();
        // The server keeps parameters as strings, hence the event constant is compared through
        // String.valueOf.
        assertEquals(String.valueOf(GPSTracker.EVENT_IGNITION_STARTED), first.get("event"));
    }

    /** The device's location service reports a fix. */
    private static void fix(double latitude, double longitude) {
        // The intent carries the command that asks the receiver to handle a new location, with
        // latitude and longitude as double extras; nothing else such as altitude or accuracy is
        // set here.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(LocationService.MESSAGE_INTENT_FILTER)
                .putExtra(LocationService.MESSAGE_COMMAND, LocationService.MESSAGE_COMMAND_HANDLE_NEW_LOCATION)
                .putExtra(LocationService.MESSAGE_LATITUDE, latitude).putExtra(LocationService.MESSAGE_LONGITUDE, longitude));
        idle();
    }

    /** A signed-in driver of this machine's Evouala server opens the tracker screen. */
    private RecyclerView openTracker() {
        // The created account is signed in, which the tracker screen reads as its driver.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret1");
        // The server name is where the app sends registrations and positions; "localhost:" plus
        // ContentServer.PORT points it at the local servers the tests query.
        engine().settingsManager().setLastAuthenticationEnteredServerName("localhost:" + ContentServer.PORT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        engine().navigationManager().navigateToGPSTracker();
        // navigateToGPSTracker starts the activity and open picks it up from the application, so
        // the two calls must stay in this order.
        GPSTrackerActivity tracker = open(null, GPSTrackerActivity.class);
        assertEquals(engine().resourceManager().getString(GPSTrackerResources.TITLE), tracker.getTitle().toString());
        // The returned view is the screen's RecyclerView; the tests read and click the screen's
        // texts through it.
        return tracker.findViewById(R.id.vertical_scroll_layout);
    }

    private static void answer(String message, int button) throws InterruptedException {
        waitFor("the question " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog must be both the latest and showing with exactly this message, so an
            // older dialog still on the shadow's record cannot be answered by mistake.
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
