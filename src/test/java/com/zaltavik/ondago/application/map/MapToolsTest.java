package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.RasterTileInfo;
import com.raldelio.ondagocommon.operation.Operation;
import com.raldelio.ondagocommon.operation.OperationState;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.JobSteps;
import com.zaltavik.ondago.application.settings.AppSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import localserver.EvoualaServer;
import localserver.PlaceSearchServer;
import localserver.TileServer;

/**
 * Tools opened from the buttons of the map screen on the map bundle installed by the
 * app's installer from the bundle store (stubs/server/mapbundles/testvalley), and on a map application of the Evouala API;
 * the hamburger's terms of use and the "Keep screen on" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest extends AppTest {

    /**
     * The search button lists the map's objects, and typing in the search box filters them
     * (searching map content is a Pro feature in the configuration, so the user has subscribed).
     */
    @Test
    public void searchButtonListsTheMapObjectsAndTypingFiltersThem() throws Exception {
        JobSteps.subscribeToPro();
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");

        activity.findViewById(R.id.search_button).performClick();
        idle();
        View panel = activity.findViewById(R.id.side_panel_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = (ListView) panel.findViewById(R.id.listView);
        assertNotNull(list);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit hut"));
        // The layer's header row comes first, above the hut it holds (listed once).
        assertEquals(List.of("Mountain huts", "Summit hut"), rowNames(list));

        SearchView search = (SearchView) panel.findViewById(R.id.search_view);
        search.setQuery("zzz", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).isEmpty());
        search.setQuery("summit", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit hut"));
    }

    /**
     * Place search: the words typed in the search box go to the place-search server of the
     * configuration (nominatimServiceUrl), and the places it finds for them are listed under "From the web"
     * above the map's own objects; a word no place holds lists nothing, and a word shorter than three
     * letters asks the server nothing.
     */
    @Test
    public void typedWordsSearchThePlaceServerAndListItsPlaces() throws Exception {
        JobSteps.subscribeToPro();
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        activity.findViewById(R.id.search_button).performClick();
        idle();
        View panel = activity.findViewById(R.id.side_panel_container);
        ListView list = (ListView) panel.findViewById(R.id.listView);
        SearchView search = (SearchView) panel.findViewById(R.id.search_view);
        PlaceSearchServer places = ContentServer.server(PlaceSearchServer.class);

        search.setQuery("glacier", false);
        NewMapActivityTest.waitUntil(() -> places.keywords().contains("glacier") && rowNames(list).isEmpty());
        search.setQuery("st", false);
        idle();
        search.setQuery("lake", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit lake"));
        assertEquals(List.of("From the web", "Lakeside station", "Summit lake"), rowNames(list));
        assertEquals(List.of("glacier", "lake"), places.keywords());
    }

    /**
     * A map that comes from a bundle file carries its own tiles, so the hamburger menu
     * offers no "Offline maps" entry on it.
     */
    @Test
    public void bundleMapOffersNoOfflineMapsInItsHamburgerMenu() throws Exception {
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");

        activity.findViewById(R.id.hamburger_button).performClick();
        idle();
        NavigationView menu = (NavigationView) activity.findViewById(R.id.nav_view);
        assertFalse(menu.getMenu().findItem(R.id.nav_offline_maps).isVisible());
        assertTrue(menu.getMenu().findItem(R.id.nav_settings).isVisible());
    }

    /**
     * On a map application (link application/run/42 of the Evouala stand-in: one raster base map from the
     * tile server of this machine, over a small valley) the hamburger's "Offline maps" lists the downloaded maps;
     * "Download New Map" opens the tool, whose area is fetched from the tile server and stored as an offline map, once
     * with a name and once with the name left blank (it is kept as an unnamed map); the list shows both, and one is deleted.
     */
    @Test
    public void offlineMapsOfAnApplicationMapAreDownloadedListedAndDeleted() throws Exception {
        List<String> tileRequests = ContentServer.server(TileServer.class).tiles();
        NewMapActivity map = openApplicationMap();

        View list = openOfflineMaps(map);
        assertTrue(JobSteps.textsIn(list), JobSteps.textsIn(list).contains("Downloaded Offline Maps"));
        assertTrue(JobSteps.textsIn(list).contains("No maps downloaded."));

        download(map, list, "North ridge");
        waitUntil("the first offline map", () -> engine().mapTilesetInstaller() != null && installed().size() == 1, 20000);
        assertEquals(5, installed().get(0).getMaxOSMZoom());
        int firstRequests = tileRequests.size();
        assertTrue(tileRequests.toString(), firstRequests > 0 && tileRequests.contains("/tiles/3/2/2.png"));
        download(map, openOfflineMaps(map), " ");
        waitUntil("the second offline map", () -> installed().size() == 2, 20000);
        assertEquals(2 * firstRequests, tileRequests.size());

        RecyclerView rows = openOfflineMaps(map).findViewById(R.id.map_tileset_list);
        NewMapActivityTest.waitUntil(() -> JobSteps.layOut(rows).getChildCount() == 2);
        String shown = JobSteps.textsIn(rows);
        assertTrue(shown, shown.contains("North ridge (") && shown.contains("Unnamed map (") && shown.contains("Delete"));

        JobSteps.clickText(rows.getChildAt(0), "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NewMapActivityTest.waitUntil(() -> JobSteps.layOut(rows).getChildCount() == 1);
        assertEquals(1, installed().size());
    }

    /**
     * On the map application 42, "Refresh data" in the layers panel while the server describes the
     * application without its data loads nothing, so the panel does not tell the data was updated.
     */
    @Test
    public void applicationMapRefreshWithoutDataIsNotShownAsAnUpdate() throws Exception {
        NewMapActivity map = openApplicationMap();

        List<String> asked = new CopyOnWriteArrayList<>();
        ContentServer.route("/api/resource/context", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            ContentServer.send(exchange, 200, "application/json", "{\"status\": 1, \"errors\": []}".getBytes(StandardCharsets.UTF_8));
        });
        try {
            map.findViewById(R.id.layers_button).performClick();
            idle();
            View refresh = map.findViewById(R.id.refresh_data_button);
            refresh.performClick();
            NewMapActivityTest.waitUntil(() -> !asked.isEmpty() && refresh.isEnabled());
            assertFalse(map.findViewById(R.id.last_status_update).isShown());
        } finally {
            // The next tests get the stand-in's descriptions again.
            ContentServer.route("/api/resource/context", exchange -> ContentServer.server(EvoualaServer.class).handle(exchange));
        }
    }

    /**
     * A WMS map's download rebuilt from its saved state, as when it resumes after a pause or a
     * restart, still asks the WMS server for each tile's area (its tile type was lost).
     */
    @Test
    public void resumedWmsDownloadAsksEachTilesArea() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        ContentServer.route("/wms", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            ContentServer.send(exchange, 200, "image/png", new byte[] {1});
        });
        RasterTileInfo wms = new RasterTileInfo();
        wms.setTileType(RasterTileInfo.TileType.WMS);
        Operation planned = engine().operationFactory().createBuildTilesetFromUrilOperation("wms-download", new Location(45.6, -73.7),
                new Location(45.5, -73.5), 3, 3, ContentServer.URL + "/wms?bbox={bbox-epsg-3857}", "Valley", RasterTileInfo.TileType.WMS, wms);
        Operation resumed = engine().operationFactory().createOperation(new OperationState(planned.getState().toJSONMap()));
        AtomicReference<String> end = new AtomicReference<>();
        resumed.execute(new Operation.OperationCallback() {
            public void handleProgress(Operation operation, OperationState state, Operation.OperationProgress progress) { }
            public void handleSuccess(Operation operation) { end.set("success"); }
            public void handleResumed(Operation operation) { }
            public void handlePaused(Operation operation) { end.set("paused"); }
            public void handleFailure(Operation operation, OndagoError error) { end.set(error.getCode()); }
            public void handleCancelled(Operation operation) { end.set("cancelled"); }
        });
        waitUntil("the download's end", () -> end.get() != null, 20000);
        assertEquals("success", end.get());
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).matches("bbox=-?[0-9.]+,-?[0-9.]+,-?[0-9.]+,-?[0-9.]+"));
    }

    private static View openOfflineMaps(NewMapActivity map) {
        map.findViewById(R.id.hamburger_button).performClick();
        idle();
        NavigationView menu = map.findViewById(R.id.nav_view);
        assertTrue(menu.getMenu().findItem(R.id.nav_offline_maps).isVisible());
        menu.getMenu().performIdentifierAction(R.id.nav_offline_maps, 0);
        idle();
        View panel = map.findViewById(R.id.side_panel_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /** Taps "Download New Map", lowers the zoom slider to 5, taps Download and names the map. */
    private static void download(NewMapActivity map, View list, String name) {
        JobSteps.clickText(list, "Download New Map");
        SeekBar zoom = map.findViewById(R.id.zoom_level_seekbar);
        assertTrue(zoom.isShown());
        zoom.setProgress(5);
        map.findViewById(R.id.download_button).performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = firstView(EditText.class, alert.getWindow().getDecorView());
        input.setText(name);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Signs a user in and opens the map application 42 from the settings screen, once its map has loaded. */
    private static NewMapActivity openApplicationMap() throws InterruptedException {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ranger@example.com", "secret1");
        AppSettingsActivity screen = openLink("ondago://settings", AppSettingsActivity.class);
        engine().navigationManager().navigateTo("ondago://application/run/42", false);
        Intent[] started = new Intent[1];
        waitUntil("the map opened", () -> (started[0] = nextStartedActivity(screen)) != null, 10000);
        NewMapActivity map = Robolectric.buildActivity(NewMapActivity.class, started[0]).setup().get();
        NewMapActivityTest.waitUntil(() -> map.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
        return map;
    }

    /** The offline maps the app has stored. */
    private static List<MapTileset> installed() {
        AtomicReference<List<MapTileset>> result = new AtomicReference<>();
        engine().mapService().loadInstalledGenericTilesets(new BaseOndagoAPIService.ReadCallback<List<MapTileset>>() {
            public void handleSuccess(List<MapTileset> list) { result.set(list == null ? new ArrayList<>() : list); }
            public void handleFailure(OndagoError error) { result.set(new ArrayList<>()); }
        });
        return result.get() == null ? new ArrayList<>() : result.get();
    }

    /**
     * The hamburger menu's "Terms of use" opens the terms page the installed bundle carries, not the
     * app's own terms (the page is put where a bundle's assets are installed).
     */
    @Test
    public void termsOfUseOpenTheBundlesOwnPage() throws Exception {
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        File page = new File(engine().fileLocator().bundlesInstallationPath() + "testvalley/assets/static/termsofuse_"
                + engine().settingsManager().getContentDisplayLanguage() + ".html");
        assertTrue(page.getParentFile().mkdirs() || page.getParentFile().isDirectory());
        Files.write(page.toPath(), "<html><body>Valley terms</body></html>".getBytes(StandardCharsets.UTF_8));

        activity.findViewById(R.id.hamburger_button).performClick();
        idle();
        NavigationView menu = (NavigationView) activity.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.nav_terms_of_use, 0);
        Intent started = nextStartedActivity(activity);
        assertNotNull(started);
        assertEquals(TundraWebBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(String.valueOf(started.getExtras()), String.valueOf(started.getStringExtra("URI")).endsWith(page.getName()));
    }

    /**
     * The app setting "Keep screen on" (on by default) keeps the map window's screen on; turned off
     * in the app settings, the map no longer does.
     */
    @Test
    public void mapKeepsTheScreenOnAsTheSettingSays() throws Exception {
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The user leaves the map for the settings, switches the row off and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        engine().settingsManager().setKeepScreenOpened(false);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The names the rows of a list show, as the user reads them. */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.name_label);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
