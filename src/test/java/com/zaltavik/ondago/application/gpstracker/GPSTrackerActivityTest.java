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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.application.gpstracker.GPSTrackerResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.gps.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 29: the hamburger's tracker screen shows an unregistered device; starting asks to register it, the
 * registration is posted to the Evouala device pool, and the device the server then reports (past its
 * expiration date) shows as expired.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSTrackerActivityTest extends AppTest {

    @Test
    public void registersTheDeviceAndShowsItsExpiry() throws Exception {
        List<String> registrations = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/devicepool/", exchange -> {
            String answer;
            if (exchange.getRequestURI().getPath().equals("/api/devicepool/register")) {
                registrations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = "{\"status\":1,\"data\":{}}";
            } else {
                answer = registrations.isEmpty() ? "{\"status\":404}"
                        : "{\"status\":200,\"data\":{\"status\":\"active\",\"expiration_date\":\"2021-03-31\"}}";
            }
            ContentServer.send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        });
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret1");
        engine().settingsManager().setLastAuthenticationEnteredServerName("localhost:" + ContentServer.PORT);
        ResourceManager resources = engine().resourceManager();

        engine().navigationManager().navigateToGPSTracker();
        GPSTrackerActivity tracker = open(null, GPSTrackerActivity.class);
        assertEquals(resources.getString(GPSTrackerResources.TITLE), tracker.getTitle().toString());
        RecyclerView rows = tracker.findViewById(R.id.vertical_scroll_layout);
        waitFor("the unregistered status", () -> textsIn(layOut(rows)).contains(resources.getString(GPSTrackerResources.NOT_REGISTERED)));

        clickText(rows, resources.getString(GPSTrackerResources.START_BUTTON_LABEL));
        answer(resources.getString(GPSTrackerResources.ASK_TO_REGISTER_DEVICE_MESSAGE), DialogInterface.BUTTON_POSITIVE);

        waitFor("the registration", () -> !registrations.isEmpty());
        assertTrue(registrations.get(0), registrations.get(0).contains("\"id\":\"0123456789abcdef\""));
        waitFor("the expired status", () -> textsIn(layOut(rows)).contains(resources.getString(GPSTrackerResources.EXPIRED)));
        assertTrue(engine().gpsTracker().isDeviceExpired());
    }

    /**
     * A registered, active device sends the positions it records: the tracker reads its configuration
     * (/systemConfiguration/gpsTracker) and, once stopped, has sent the fix to the Evouala fleet API and
     * to the Traccar server of this machine.
     */
    @Test
    public void activeDeviceSendsItsPositionsToTheFleetServers() throws Exception {
        List<String> fleet = new CopyOnWriteArrayList<>();
        List<String> traccar = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/devicepool/", exchange -> ContentServer.send(exchange, 200, "application/json",
                "{\"status\":200,\"data\":{\"status\":\"active\",\"expiration_date\":\"2099-12-31\"}}".getBytes(StandardCharsets.UTF_8)));
        ContentServer.route("/api/fleet/device/send", exchange -> {
            fleet.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            ContentServer.send(exchange, 200, "application/json", "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
        });
        ContentServer.route("/traccar", exchange -> {
            traccar.add(exchange.getRequestURI().getQuery());
            ContentServer.send(exchange, 200, "text/plain", new byte[0]);
        });
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret1");
        engine().settingsManager().setLastAuthenticationEnteredServerName("localhost:" + ContentServer.PORT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ResourceManager resources = engine().resourceManager();

        engine().navigationManager().navigateToGPSTracker();
        GPSTrackerActivity tracker = open(null, GPSTrackerActivity.class);
        RecyclerView rows = tracker.findViewById(R.id.vertical_scroll_layout);
        waitFor("the active status", () -> textsIn(layOut(rows)).contains(resources.getString(GPSTrackerResources.START_BUTTON_LABEL)) && !engine().gpsTracker().isDeviceStatusNotRegistered());
        clickText(rows, resources.getString(GPSTrackerResources.START_BUTTON_LABEL));
        waitFor("the running tracker", () -> engine().gpsTracker().isRunning());

        // The device's location service reports a fix, then the driver stops the tracker.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(LocationService.MESSAGE_INTENT_FILTER)
                .putExtra(LocationService.MESSAGE_COMMAND, LocationService.MESSAGE_COMMAND_HANDLE_NEW_LOCATION)
                .putExtra(LocationService.MESSAGE_LATITUDE, 45.52).putExtra(LocationService.MESSAGE_LONGITUDE, -73.62));
        idle();
        clickText(rows, resources.getString(GPSTrackerResources.STOP_BUTTON_LABEL));

        waitFor("the fleet API send", () -> fleet.stream().anyMatch(body -> body.contains("lat=45.52") && body.contains("lon=-73.62")));
        assertTrue(fleet.get(0), fleet.get(0).contains(engine().gpsTracker().getDeviceId()));
        waitFor("the Traccar send", () -> traccar.stream().anyMatch(query -> query.contains("45.52")));
    }

    private static void answer(String message, int button) throws InterruptedException {
        waitFor("the question " + message, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
