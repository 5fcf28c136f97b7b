/*
 * Exercises the map of the testvalley bundle as a signed-in or anonymous user: centring on the
 * user, terrain reports, emergency call and SMS, publisher workflows, adding POIs and editing an
 * area's vertices. openContributionMap grants location, subscribes to the pro tier, optionally
 * stores the publisher's workflow and installs the bundle before opening the map, and waitForMap
 * holds each test until the map has loaded. Positions come from gpsFix broadcasts, and saved
 * points are read back through storedReports from the publisher's mapObjects collection.
 */
package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zaltavik.ondago.application.JobSteps.clickText;
import static com.zaltavik.ondago.application.JobSteps.subscribeToPro;
import static com.zaltavik.ondago.application.map.MapRecordingTest.gpsFix;
import static com.zaltavik.ondago.application.map.MapRecordingTest.latestDialog;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.model.implementation.GenericShape;
import com.raldelio.ondagocommon.map.projection.OSMProjectionProxy;
import com.raldelio.ondagocommon.map.stream.LiveMapDataStream;
import com.raldelio.ondagocommon.map.stream.ShapeEditionMapDataStream;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actions on the map of the catalog's test bundle, open to contributions (publisher "valleyguides" of
 * the seed, whose document shows the report and emergency buttons): centre on the user, terrain reports, the
 * emergency call and SMS, and a workflow the publisher defines. The user's
 * position is the fixes the device's location service hands the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActionsTest extends AppTest {

    /** The renderer stand-in's user location follows the app's GPS: outside the map first, then inside. */
    @Test
    public void centreOnMeFollowsTheUserOnlyInsideTheMap() throws Exception {
        // Opened without a workflow, the map uses its default emergency action.
        NewMapActivity map = openContributionMap(null);
        View centre = map.findViewById(R.id.center_on_user_location_button);
        // The drawable is kept by reference: the follow state is detected by the button switching
        // to a different drawable object.
        Drawable notFollowing = ((ImageView) centre).getDrawable();

        // A fix outside the map's area makes the button show a dialog instead of centring.
        gpsFix(46.5, 6.6);
        centre.performClick();
        assertTrue(MapRecordingTest.texts(latestDialog()).contains(engine().resourceManager().getString(NewMapResources.LOCATION_NOT_ON_MAP)));
        // The dialog is dismissed so the next click is not answered by it.
        ShadowDialog.getLatestDialog().dismiss();

        gpsFix(45.51, -73.61);
        centre.performClick();
        idle();
        // 1e-6 degrees of tolerance on latitude, well under a metre, so the map must hold the fix
        // itself.
        assertEquals(45.51, map.mapControl().getUserCurrentLocation().getLatitude(), 1e-6);
        assertTrue("not following the user", ((ImageView) centre).getDrawable() != notFollowing);
    }

    /**
     * A terrain report (declined once, then confirmed) opens the editor of the new report point at
     * the user's position; then the emergency offers its call and its SMS of the position.
     */
    @Test
    public void reportAndEmergencyFromTheMap() throws Exception {
        // Creating the account signs the user in, which lets the report be saved under the
        // publisher.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1");
        NewMapActivity map = openContributionMap(null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.terrain_report_button).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.emergency_button).getVisibility());
        gpsFix(45.51, -73.61);

        map.findViewById(R.id.terrain_report_button).performClick();
        // Declining must leave the detail view hidden, which the next line checks before the
        // report is confirmed.
        clickText(latestDialog(), "No");
        View detail = map.findViewById(R.id.detail_view);
        assertTrue(detail.getVisibility() != View.VISIBLE);
        map.findViewById(R.id.terrain_report_button).performClick();
        clickText(latestDialog(), "Yes");
        // The detail view appears asynchronously after Yes, hence the wait rather than a direct
        // check.
        NewMapActivityTest.waitUntil(() -> detail.getVisibility() == View.VISIBLE);
        assertTrue(texts(map).contains("Terrain Report"));
        clickText(detail, "Save");
        // 5000 is the limit of the wait for exactly one stored report.
        waitUntil("the report stored", () -> storedReports().size() == 1, 5000);
        Map<String, Object> report = storedReports().get(0).getData();
        assertEquals("terrain_report", report.get("poiType"));
        // The report's latLong map equals the fix sent above, so the point is placed at the user's
        // position.
        assertEquals(Map.of("latitude", 45.51, "longitude", -73.61), report.get("latLong"));

        map.findViewById(R.id.emergency_button).performClick();
        // The emergency list's first entry dials; the dialed number is checked as the tel: URI.
        chooseInList(0);
        Intent call = nextStartedActivity(map);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:911", call.getDataString());
        map.findViewById(R.id.emergency_button).performClick();
        // The second entry shares an SMS text through a chooser whose wrapped intent carries the
        // message with the fix's coordinates.
        chooseInList(1);
        Intent chooser = nextStartedActivity(map);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("I need help. My current location is 45.51, -73.61.", message);
    }

    /**
     * "+" adds POIs through their form: not offered before the map's information has loaded (a tap
     * then used to throw); on the map, a first try is cancelled at the bullseye ("+" comes back), then
     * two POIs are placed, named in their form and saved to the publisher's map objects.
     */
    @Test
    public void addPoisThroughTheirForm() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("hiker@example.com", "secret1");
        prepareContributionBundle(null);
        // Before the map's information has loaded (its startup video plays first) there is no "+" to tap.
        engine().navigationManager().navigateTo("ondago://bundles/testvalley/maps/main?allowStartupVideoPlayback=true", false);
        NewMapActivity map = open(null, NewMapActivity.class);
        // The wait ends once the video activity has been started, while the map is still loading.
        NewMapActivityTest.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.loading_indicator).getVisibility());
        assertTrue("+ offered before the map's information", map.findViewById(R.id.add_button).getVisibility() != View.VISIBLE);
        Intent video = shadowOf(map).getNextStartedActivity();
        // ShadowMediaPlayer plays only sources it has media info for; the video's file path is
        // registered with a duration of 2000 and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.getStringExtra("filepath"))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The video activity is built from the very intent the map started, so it plays the
        // registered source.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        player.findViewById(R.id.close_video_button).performClick();
        idle();
        // The player's result is handed back to the map as the system would, which lets the map go
        // on loading its information.
        shadowOf(map).receiveResult(video, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        waitForMap(map);
        View add = map.findViewById(R.id.add_button);
        add.performClick();
        idle();
        // Cancel at the bullseye must restore "+" and must not open the detail form.
        map.findViewById(R.id.cancel_button).performClick();
        idle();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(map.findViewById(R.id.detail_view).getVisibility() != View.VISIBLE);

        addPoi(map, new Location(45.51, -73.61), "Spring");
        addPoi(map, new Location(45.52, -73.62), "Lookout");
        // Both saves are awaited together, with a limit of 5000.
        waitUntil("the POIs stored", () -> storedReports().size() == 2, 5000);
        // The documents are keyed by name because the query's order is not relied on.
        Map<Object, Object> stored = new HashMap<>();
        for (DocumentSnapshot poi : storedReports()) {
            assertEquals("normal", poi.getData().get("poiType"));
            stored.put(poi.getData().get("name"), poi.getData().get("latLong"));
        }
        // Names are stored as language maps; the form's text lands under "en".
        assertEquals(Map.of(Map.of("en", "Spring"), Map.of("latitude", 45.51, "longitude", -73.61),
                Map.of("en", "Lookout"), Map.of("latitude", 45.52, "longitude", -73.62)), stored);

    }

    /** Pans the map to where the POI goes, taps "+", confirms the bullseye and saves the form with the POI's name. */
    private static void addPoi(NewMapActivity map, Location where, String name) throws Exception {
        // Centring first decides where the confirmed bullseye places the new point.
        map.mapControl().centerOnLocation(where, 0f, false, null);
        map.findViewById(R.id.add_button).performClick();
        idle();
        map.findViewById(R.id.confirm_add_point_button).performClick();
        View detail = map.findViewById(R.id.detail_view);
        // The form is only usable once it shows Save, so the name is typed after that.
        NewMapActivityTest.waitUntil(() -> detail.getVisibility() == View.VISIBLE && texts(map).contains("Save"));
        // The first visible text field of the form is taken as the name field; a null here means
        // the form showed none.
        firstEditText(detail).setText(name);
        clickText(detail, "Save");
        idle();
    }

    /**
     * Depth-first, in child order: returns the first EditText that is itself visible, or null.
     * Only the EditText's own visibility is checked, so one inside a hidden parent can still be
     * returned.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Path findFile(File dir, String name) throws Exception {
        // Files.walk descends all subdirectories; the try-with-resources closes the stream it
        // opens.
        try (java.util.stream.Stream<Path> files = Files.walk(dir.toPath())) {
            // The first path whose last name matches is returned; with no match, orElseThrow
            // throws NoSuchElementException.
            return files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElseThrow();
        }
    }

    /** The map objects the publisher has in the Firestore stand-in. */
    private static List<DocumentSnapshot> storedReports() {
        com.google.android.gms.tasks.Task<com.google.firebase.firestore.QuerySnapshot> stored = FirebaseFirestore.getInstance().collection("publishers/valleyguides/mapObjects").get();
        // Task.getResult may only be read once the task is complete, hence the wait; a failed
        // query makes getResult throw.
        waitUntil("the stored map objects", stored::isComplete, 5000);
        return stored.getResult().getDocuments();
    }

    /** The emergency workflow the publisher stores for this map replaces the default one and runs its actions. */
    @Test
    public void workflowDefinedByThePublisherRunsItsActions() throws Exception {
        Map<String, Object> sms = new HashMap<>();
        sms.put("id", "text_rescue");
        sms.put("type", "sendSMS");
        // The action's params give the SMS its number and text, which the test finds again in the
        // composed intent.
        sms.put("params", Map.of("phoneNumber", "5550100", "message", "Need help in Test Valley"));
        Map<String, Object> workflow = new HashMap<>();
        workflow.put("id", "valley-emergency");
        // mappedActionId "emergency" binds this workflow to the emergency button in place of the
        // default call and SMS list.
        workflow.put("mappedActionId", "emergency");
        workflow.put("actions", List.of(sms));
        // The execution flow names the single action by its id, so the tap runs text_rescue
        // directly with no list to choose from.
        workflow.put("executionFlow", List.of(Map.of("actionId", "text_rescue")));
        // The workflow document is written before the bundle is installed, so the map finds it
        // when it opens.
        NewMapActivity map = openContributionMap(workflow);

        gpsFix(45.51, -73.61);
        map.findViewById(R.id.emergency_button).performClick();
        idle();
        Intent text = nextStartedActivity(map);
        assertNotNull("no SMS composed", text);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        // The number from params becomes the smsto: URI and the message the sms_body extra.
        assertEquals("smsto:5550100", text.getDataString());
        assertEquals("Need help in Test Valley", text.getStringExtra("sms_body"));
    }

    /** Removing the closing vertex of an edited area removes that vertex, and the other ones stay. */
    @Test
    public void removingTheClosingVertexOfAnEditedAreaKeepsTheOthers() throws Exception {
        // The map is opened so the engine's factories and async manager used below are in place.
        openContributionMap(null);
        OSMProjectionProxy proxy = new OSMProjectionProxy(null, null, null, 12, null);
        ShapeEditionMapDataStream edition = new ShapeEditionMapDataStream("edition", engine().geoJSONFeatureFactory(), engine().genericBitmapFactory(), engine().genericBitmapRepository(), proxy, 0, engine().asyncManager());
        List<MapElement> shown = new ArrayList<>();
        // The observer keeps only the latest emitted list, so shown holds what the edition
        // displays after each change.
        edition.observeChanges().subscribe(new BaseObserver<List<MapElement>>() {
            @Override
            public void next(List<MapElement> elements) {
                shown.clear();
                shown.addAll(elements);
            }
        });
        GenericShape area = new GenericShape("area", engine().geoJSONFeatureFactory(), engine().genericBitmapRepository(), proxy);
        area.setShapeType(Shape.Type.POLYGON);
        Location a = new Location(45.5, -73.6), b = new Location(45.51, -73.6), c = new Location(45.51, -73.61);
        // The polygon's single ring is closed by a copy of a, giving four vertices for three
        // corners.
        area.setGeoPoints(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(a, b, c, new Location(a))))));
        // Starting the edition emits the shape's elements, among them one ShapePoint per ring
        // vertex.
        edition.editShape(area, new LiveMapDataStream<MapElement>("areas", false, true, 0, engine().asyncManager()));

        List<MapElement> vertices = new ArrayList<>();
        for (MapElement element : shown) {
            if (element instanceof ShapeEditionMapDataStream.ShapePoint) {
                vertices.add(element);
            }
        }
        // Four points: a, b, c and the closing copy of a, the last one at index 3.
        assertEquals(4, vertices.size());
        edition.removePointFromShape(vertices.get(3));
        Shape edited = (Shape) edition.findElementById(ShapeEditionMapDataStream.SHAPE_PATH_ID);
        // After removing the closing point the ring is a, b, c: the other three vertices stay
        // unchanged and in order.
        assertEquals(Arrays.asList(a, b, c), edited.getGeoPoints(false).get(0));
    }

    /** Installs the test bundle of the catalog (and its publisher's workflow for this map, if any) and opens its map. */
    private static NewMapActivity openContributionMap(Map<String, Object> mapWorkflow) throws Exception {
        prepareContributionBundle(mapWorkflow);
        NewMapActivity map = openLink("ondago://bundles/testvalley/maps/main", NewMapActivity.class);
        waitForMap(map);
        return map;
    }

    private static void prepareContributionBundle(Map<String, Object> mapWorkflow) throws Exception {
        // Location is granted up front so the map can use the fixes without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // subscribeToPro is called before the bundle is installed.
        subscribeToPro();
        if (mapWorkflow != null) {
            // The document path uses the workflow's id, so each workflow map needs an "id" entry.
            FirebaseFirestore.getInstance().document("publishers/valleyguides/bundles/testvalley/maps/main/workflows/" + mapWorkflow.get("id")).set(mapWorkflow);
        }
        NewMapActivityTest.install("testvalley");
    }

    private static void waitForMap(NewMapActivity map) throws Exception {
        // The map counts as loaded only when the loading indicator is gone and the emergency
        // button is shown.
        NewMapActivityTest.waitUntil(() -> map.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE
                && map.findViewById(R.id.emergency_button).getVisibility() == View.VISIBLE);
        // Dialogs from loading are cleared so latestDialog and chooseInList only see those the
        // test's steps open.
        ShadowDialog.reset();
    }

    private static void chooseInList(int position) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The item's view comes from the list's adapter and position doubles as the id, so the
        // click reaches the dialog's listener as a user tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
