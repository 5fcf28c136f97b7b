package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.routing.RouteEncoder;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.JobSteps;
import com.zaltavik.ondago.application.social.ShareInformationDialogFragmentTest;
import com.zaltavik.ondago.engine.ui.control.mapbox.MapboxMapControlImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import localserver.RoutingServer;

/**
 * Routing on the map of the test bundle (stubs/server/mapbundles/testvalley), with the
 * routing server of the configuration (thirdPartyOSRMServiceUrl), its stand-in RoutingServer: it
 * answers each request with the straight walk through the waypoints the request carries.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest extends AppTest {

    /** The app's GPS singletons outlive each test's application: each test's application makes its own. */
    @BeforeClass
    public static void forgetLocationBefore() throws Exception {
        ShareInformationDialogFragmentTest.forgetLocationSingletons();
    }

    @After
    public void forgetLocation() throws Exception {
        ShareInformationDialogFragmentTest.forgetLocationSingletons();
    }

    /**
     * The routing button opens the routing panel over the map: a new route's two places tapped on
     * the map are sent to the routing server, and the panel shows the route's distance, time and
     * steps until the user closes it. The second route starts from an object's "Itinerary" button;
     * its waypoints were the wrong way round, and the reverse button asks the route again.
     */
    @Test
    public void routingButtonPlansRoutesThatShowTheirDistanceAndSteps() throws Exception {
        JobSteps.subscribeToPro();
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        View routing = activity.findViewById(R.id.routing_view);
        View routingButton = activity.findViewById(R.id.routing_button);
        assertEquals(View.GONE, routing.getVisibility());

        routingButton.performClick();
        idle();
        assertEquals(View.VISIBLE, routing.getVisibility());
        routing.findViewById(R.id.create_new_route_button).performClick();
        idle();
        tapMap(activity, 45.51, -73.61);
        tapMap(activity, 45.53, -73.63);
        NewMapActivityTest.waitUntil(() -> text(routing, R.id.routing_summary_label).startsWith("1.7 mi"));
        assertEquals(List.of("-73.61,45.51;-73.63,45.53"), routeRequests());
        assertEquals("1.7 mi\t32 min", text(routing, R.id.routing_summary_label));
        assertEquals(List.of("Head northwest", "You have arrived at your destination"),
                rowTexts((ListView) routing.findViewById(R.id.instructions_list), R.id.instruction_label));

        routing.findViewById(R.id.close_routing_button).performClick();
        idle();
        answerYes("Discard editing changes ?");
        assertEquals(View.GONE, routing.getVisibility());
        assertEquals(View.VISIBLE, routingButton.getVisibility());

        View detail = activity.findViewById(R.id.detail_view);
        touchObject(activity, "summit-hut", 45.52, -73.62);
        detail.findViewById(R.id.routing_button_from_detail).performClick();
        idle();
        assertEquals(View.VISIBLE, routing.getVisibility());
        tapMap(activity, 45.48, -73.58);
        NewMapActivityTest.waitUntil(() -> routeRequests().size() == 2);
        routing.findViewById(R.id.routing_reverse_button).performClick();
        NewMapActivityTest.waitUntil(() -> routeRequests().size() == 3);
        assertEquals(List.of("-73.62,45.52;-73.58,45.48", "-73.58,45.48;-73.62,45.52"), routeRequests().subList(1, 3));
        ListView steps = (ListView) routing.findViewById(R.id.instructions_list);
        NewMapActivityTest.waitUntil(() -> rowTexts(steps, R.id.instruction_label).contains("Head northwest"));
        assertTrue(text(routing, R.id.routing_summary_label).startsWith("3.4 mi"));
    }

    /**
     * Reverse on a new route whose two rows have no place yet leaves the reverse button usable (it
     * stayed disabled for good).
     */
    @Test
    public void reverseOnANewRouteLeavesTheReverseButtonUsable() throws Exception {
        JobSteps.subscribeToPro();
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        View routing = activity.findViewById(R.id.routing_view);
        activity.findViewById(R.id.routing_button).performClick();
        idle();
        routing.findViewById(R.id.create_new_route_button).performClick();
        idle();
        View reverse = routing.findViewById(R.id.routing_reverse_button);
        reverse.performClick();
        idle();
        assertTrue(reverse.isEnabled());
    }

    /**
     * The link to a route the signed-in user saved opens the map with the routing panel on that
     * route: its name and waypoints, and its distance from the routing server.
     */
    @Test
    public void savedRouteLinkOpensTheRouteOnTheMap() throws Exception {
        JobSteps.subscribeToPro();
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1").getResult().getUser().getUid();
        idle();
        Route saved = new Route("testvalley", "main");
        saved.setId("1700000000000");
        saved.setName(new MultiValue<>("Hut hike"));
        saved.setWaypoints(List.of(waypoint("Trailhead", 45.51, -73.61), waypoint("Summit hut", 45.52, -73.62)));
        AtomicBoolean stored = new AtomicBoolean();
        engine().routeService().saveRoute(uid, saved, new BaseOndagoAPIService.WriteCallback() {
            public void handleSuccess() { stored.set(true); }
            public void handleFailure(OndagoError error) { }
        });
        NewMapActivityTest.waitUntil(stored::get);

        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main/routes/1700000000000");
        View routing = activity.findViewById(R.id.routing_view);
        NewMapActivityTest.waitUntil(() -> routing.getVisibility() == View.VISIBLE && !routeRequests().isEmpty());
        assertEquals(List.of("-73.61,45.51;-73.62,45.52"), routeRequests());
        assertEquals("Hut hike", text(routing.findViewById(R.id.bottom_sliding_layer), R.id.name_label));
        assertEquals(List.of("Trailhead", "Summit hut"), rowTexts((ListView) routing.findViewById(R.id.routing_waypoint_list), R.id.name_label));
        NewMapActivityTest.waitUntil(() -> text(routing, R.id.routing_summary_label).equals("4455 ft\t16 min"));
    }

    /**
     * A shared route's link opens the map with the routing panel on its waypoints, each under its
     * name (the names were lost on the way in).
     */
    @Test
    public void sharedRouteLinkKeepsTheWaypointNames() throws Exception {
        JobSteps.subscribeToPro();
        String rw = RouteEncoder.encodeWaypoints(List.of(waypoint("Trailhead", 45.51, -73.61), waypoint("Summit hut", 45.52, -73.62)));
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main?rw=" + rw);
        View routing = activity.findViewById(R.id.routing_view);
        NewMapActivityTest.waitUntil(() -> routing.getVisibility() == View.VISIBLE && !routeRequests().isEmpty());
        assertEquals(List.of("Trailhead", "Summit hut"), rowTexts((ListView) routing.findViewById(R.id.routing_waypoint_list), R.id.name_label));
    }

    /**
     * "Itinerary" from the user's position: the blue dot (the GPS fix the app received) opens the
     * detail of "Your current location", whose Itinerary starts a route there, and the object tapped
     * on the map ends it. The dot, tapped again, still shows the user's position (it showed the
     * object last tapped). A found object's Itinerary adds it once more, and each change is asked
     * once (each Itinerary set the route up again and asked it once per Itinerary tapped so far).
     */
    @Test
    public void itineraryFromMyPositionNamesEachWaypointAndAsksEachRouteOnce() throws Exception {
        JobSteps.subscribeToPro();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.50);
        fix.setLongitude(-73.60);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        MapboxMapControlImpl map = (MapboxMapControlImpl) activity.mapControl();
        NewMapActivityTest.waitUntil(() -> map.getUserCurrentLocation() != null);
        View routing = activity.findViewById(R.id.routing_view);
        View detail = activity.findViewById(R.id.detail_view);

        touchMyPosition(map);
        assertEquals("Your current location", text(detail, R.id.name_label));
        detail.findViewById(R.id.routing_button_from_detail).performClick();
        idle();
        assertEquals(View.VISIBLE, routing.getVisibility());
        touchObject(activity, "summit-hut", 45.52, -73.62);
        NewMapActivityTest.waitUntil(() -> text(routing, R.id.routing_summary_label).startsWith("1.7 mi"));
        ListView waypoints = (ListView) routing.findViewById(R.id.routing_waypoint_list);
        assertEquals(List.of("Your current location", "Summit hut"), rowTexts(waypoints, R.id.name_label));
        assertEquals(List.of("-73.6,45.5;-73.62,45.52"), routeRequests());
        touchMyPosition(map);
        assertEquals("Your current location", text(detail, R.id.name_label));

        activity.findViewById(R.id.search_button).performClick();
        idle();
        ListView found = (ListView) activity.findViewById(R.id.side_panel_container).findViewById(R.id.listView);
        NewMapActivityTest.waitUntil(() -> rowTexts(found, R.id.name_label).contains("Summit hut"));
        int row = rowTexts(found, R.id.name_label).indexOf("Summit hut");
        found.performItemClick(found.getAdapter().getView(row, null, found), row, row);
        NewMapActivityTest.waitUntil(() -> "Summit hut".equals(text(detail, R.id.name_label)));
        detail.findViewById(R.id.routing_button_from_detail).performClick();
        NewMapActivityTest.waitUntil(() -> routeRequests().size() > 1 && rowTexts(waypoints, R.id.name_label).size() == 3);
        assertEquals(List.of("Your current location", "Summit hut", "Summit hut"), rowTexts(waypoints, R.id.name_label));
        assertEquals(List.of("-73.6,45.5;-73.62,45.52", "-73.6,45.5;-73.62,45.52;-73.62,45.52"), routeRequests());
    }

    /**
     * A waypoint not yet placed, in the middle or at the end of the list, is left out of the route
     * asked of the routing server (it left an empty slot or a trailing ";" the server rejects).
     */
    @Test
    public void waypointsWithoutAPlaceAreLeftOutOfTheRouteAsked() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        engine().routeService().calculateRoute("testvalley", "main", List.of(waypoint("Trailhead", 45.51, -73.61), new Waypoint(),
                waypoint("Summit hut", 45.52, -73.62), new Waypoint()), null, new BaseOndagoAPIService.ReadCallback<Route>() {
            public void handleSuccess(Route route) { answer.set(route); }
            public void handleFailure(OndagoError error) { answer.set(error.getCode()); }
        });
        NewMapActivityTest.waitUntil(() -> answer.get() != null);
        assertEquals(List.of("-73.61,45.51;-73.62,45.52"), routeRequests());
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof Route);
    }

    private static Waypoint waypoint(String name, double latitude, double longitude) {
        Waypoint waypoint = new Waypoint();
        waypoint.setName(new MultiValue<>(name));
        waypoint.setLocation(new Location(latitude, longitude));
        return waypoint;
    }

    /** A touch on a map object, reported to the map's listeners as the renderer reports it. */
    private static void touchObject(NewMapActivity activity, String id, double latitude, double longitude) {
        for (NewMapControl.NewMapControlListener listener : new ArrayList<>(((MapboxMapControlImpl) activity.mapControl()).getListeners())) {
            listener.onMapElementsTouched(List.of(id), new Location(latitude, longitude));
        }
        idle();
    }

    /** A touch on the user's position (the blue dot of the last GPS fix), as the renderer reports it. */
    private static void touchMyPosition(MapboxMapControlImpl map) {
        for (NewMapControl.NewMapControlListener listener : new ArrayList<>(map.getListeners())) {
            listener.onUserLocationTouched(map.toMapLocation(map.getUserCurrentLocation()));
        }
        idle();
    }

    /** Answers yes to the question the app asks. */
    private static void answerYes(String question) {
        AlertDialog asked = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && JobSteps.textsIn(dialog.getWindow().getDecorView()).contains(question)) {
                asked = (AlertDialog) dialog;
            }
        }
        assertNotNull("not asked: " + question, asked);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A tap on the map at a place, reported to the map's listeners as the renderer reports it. */
    private static void tapMap(NewMapActivity activity, double latitude, double longitude) {
        for (NewMapControl.NewMapControlListener listener : new ArrayList<>(((MapboxMapControlImpl) activity.mapControl()).getListeners())) {
            listener.onMapTapped(new Location(latitude, longitude), 14, 0, 0, 15, 0f, 0f, new ArrayList<>());
        }
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rowTexts(ListView list, int labelId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView label = adapter.getView(i, null, list).findViewById(labelId);
            texts.add(label != null ? label.getText().toString() : null);
        }
        return texts;
    }

    /** The waypoints ("lon,lat;lon,lat") of the routes the routing server was asked. */
    private static List<String> routeRequests() {
        return ContentServer.server(RoutingServer.class).waypoints();
    }
}
