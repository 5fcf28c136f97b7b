package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.application.map.NewMapResources;
import com.raldelio.ondagocommon.datasource.converter.MapBundleConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gis.MercatorProjectionImpl;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.map.MapElementFactory;
import com.raldelio.ondagocommon.map.projection.OSMProjectionProxy;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MultiLangAndResValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.platform.impl.NumberFactoryGenericImpl;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.JobSteps;
import com.zaltavik.ondago.application.video.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The map screen on a map bundle installed by the app's installer from the
 * bundle store (stubs/server/mapbundles/testvalley).
 */
@RunWith(RobolectricTestRunner.class)
public class NewMapActivityTest extends AppTest {

    /** The map link of an installed bundle opens its map, with its buttons and centre. */
    @Test
    public void mapLinkOfAnInstalledBundleOpensItsMap() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");

        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hamburger_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layers_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_button).getVisibility());
        // The map opens on the centre its definition gives.
        Location center = activity.mapControl().getScreenCenterLocation();
        assertNotNull(center);
        assertEquals(45.5, center.getLatitude(), 1e-4);
        assertEquals(-73.6, center.getLongitude(), 1e-4);
    }

    /** The layers button opens the layers panel, whose switch hides a layer. */
    @Test
    public void layersButtonListsTheMapLayersAndTheirSwitchHidesOne() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");

        activity.findViewById(R.id.layers_button).performClick();
        idle();
        ListView layers = (ListView) activity.findViewById(R.id.layers_list);
        assertEquals(1, layers.getAdapter().getCount());
        View row = layers.getAdapter().getView(0, null, layers);
        assertEquals("Mountain huts", ((TextView) row.findViewById(R.id.map_layer_title)).getText().toString());

        MapLayer huts = (MapLayer) layers.getAdapter().getItem(0);
        assertFalse(huts.isHidden());
        row.findViewById(R.id.visible_switch).performClick();
        idle();
        assertTrue(huts.isHidden());
    }

    /**
     * A link to a map object opens the map on that object's detail (points of interest are
     * a Pro feature in the configuration, so the user has subscribed).
     */
    @Test
    public void objectLinkOpensTheMapOnTheObjectDetail() throws Exception {
        JobSteps.subscribeToPro();
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main/objects/summit-hut");

        View detail = activity.findViewById(R.id.detail_view);
        waitUntil(() -> detail.getVisibility() == View.VISIBLE);
        assertEquals("Summit hut", ((TextView) detail.findViewById(R.id.name_label)).getText().toString());
    }

    /**
     * The map's credits page loads under the map, and each of its two tabs with an icon gets a map button
     * whose tap opens the tab's page in the page panel (the tab of a type the app does not know gets no button).
     * A link in the page stays in it (the tab does not ask for the default browser), and the page leaves
     * the map buttons uncovered: the layers button closes it.
     */
    @Test
    public void customActionButtonsOpenTheirPagesAndTheCreditsPageLoads() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");

        WebView credits = activity.findViewById(R.id.credits_web_view);
        assertEquals(View.VISIBLE, credits.getVisibility());
        assertTrue(shadowOf(credits).getLastLoadDataWithBaseURL().data.contains("Valley trails credits"));

        ViewGroup buttons = activity.findViewById(R.id.custom_actions_container);
        waitUntil(() -> buttons.getChildCount() == 2);
        View panel = activity.findViewById(R.id.full_panel_container);
        assertEquals(View.GONE, panel.getVisibility());
        buttons.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        WebView guide = firstView(WebView.class, panel);
        assertTrue(shadowOf(guide).getLastLoadedUrl().endsWith("/assets/guide.html"));
        assertFalse(shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, ContentServer.URL + "/news.html"));
        buttons.getChildAt(1).performClick();
        idle();
        assertEquals(ContentServer.URL + "/news.html", shadowOf(firstView(WebView.class, panel)).getLastLoadedUrl());

        View layers = activity.findViewById(R.id.layers_button);
        Rect page = new Rect(), button = new Rect();
        panel.getGlobalVisibleRect(page);
        layers.getGlobalVisibleRect(button);
        assertFalse(Rect.intersects(page, button));
        layers.performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A pdf link in a custom action page, with no app able to view pdfs, does not crash. */
    @Test
    public void pdfLinkWithNoViewerInstalledDoesNotCrash() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");
        ViewGroup buttons = activity.findViewById(R.id.custom_actions_container);
        waitUntil(() -> buttons.getChildCount() == 2);
        buttons.getChildAt(0).performClick();
        idle();
        WebView guide = firstView(WebView.class, activity.findViewById(R.id.full_panel_container));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, ContentServer.URL + "/trail-map.pdf"));
    }

    /**
     * A map whose definition names a startup video plays it first (here the bundle's
     * assets/intro.mp4); once it has played and is closed, the map loads.
     */
    @Test
    public void mapWithAStartupVideoPlaysItBeforeTheMap() throws Exception {
        install("testvalley");
        engine().navigationManager().navigateTo("ondago://bundles/testvalley/maps/main?allowStartupVideoPlayback=true", false);
        NewMapActivity map = open(null, NewMapActivity.class);
        waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent video = shadowOf(map).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        String path = video.getStringExtra("filepath");
        assertTrue(path, path.endsWith("/testvalley/assets/intro.mp4") && new File(path).isFile());
        assertEquals(View.VISIBLE, map.findViewById(R.id.loading_indicator).getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        shadowOf(player).setIsTaskRoot(false);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(engine().appStateManager().isVideoAlreadySeen("testvalley-intro"));
        player.findViewById(R.id.close_video_button).performClick();
        idle();
        shadowOf(map).receiveResult(video, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        waitUntil(() -> map.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.hamburger_button).getVisibility());
    }

    /**
     * A trail drawn from path data whose numbers are split by two spaces or a line break (CR+LF) opens
     * with its two points.
     */
    @Test
    public void trailPathWithALineBreakInItsDataOpensWithItsPoints() throws Exception {
        openMapWithDefinition(definition -> definition.getJSONArray("objects").put(new JSONObject().put("uid", "ridge-trail").put("type", "path")
                .put("name", new JSONObject().put("en", "Ridge trail")).put("svgPath", "M10  20\r\nL30 40")));

        MapObject trail = MapContext.sharedInstance().getMap().getObjects().findByIdEndingWith("ridge-trail");
        assertNotNull(trail);
        assertEquals(2, trail.getPathCommands().size());
        // The points are kept relative to the map's 2048 x 2048 size.
        assertEquals(20 / 2048.0, trail.getPathCommands().get(0).getPoint().y, 1e-9);
        assertEquals(30 / 2048.0, trail.getPathCommands().get(1).getPoint().x, 1e-9);
    }

    /**
     * A map image named for French next to the default one keeps both: French gets its own image
     * and other languages the default one.
     */
    @Test
    public void mapImageNamedPerLanguageKeepsEachLanguagesImage() throws Exception {
        openMapWithDefinition(definition -> definition.getJSONObject("projection").put("imageFileName", new JSONObject()
                .put("default", new JSONObject().put("default", "valley.png")).put("fr", new JSONObject().put("default", "vallee.png"))));

        MultiLangAndResValue<String> image = MapContext.sharedInstance().getMap().getImageFilename();
        assertTrue(image.get("en", "default"), image.get("en", "default").endsWith("/valley.png"));
        assertTrue(image.get("fr", "default"), image.get("fr", "default").endsWith("/vallee.png"));
    }

    /**
     * The map's menu offers Help, and its privacy policy opens the bundle's own
     * page (assets/static/privacypolicy_en.html) in the in-app browser.
     */
    @Test
    public void hamburgerMenuOpensTheBundlePrivacyPolicyAndOffersHelp() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");

        activity.findViewById(R.id.hamburger_button).performClick();
        idle();
        NavigationView menu = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(menu.getMenu().findItem(R.id.nav_help).isVisible());
        menu.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        TundraWebBrowserActivity page = open(activity, TundraWebBrowserActivity.class);
        WebView webView = page.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Test Valley keeps your trail data on this device."));
    }

    /** A trail whose child is a plain point (no geometry of its own) is still built as a shape. */
    @Test
    public void trailWithAChildPointIsBuiltAsAShape() throws Exception {
        openMap("ondago://bundles/testvalley/maps/main");
        MapObject trail = new MapObject();
        trail.setId("trail");
        trail.setType("path", false);
        trail.setLocation(new Location(45.5, -73.6));
        trail.setGeometryLocations(new ArrayList<>(Arrays.asList(new Location(45.5, -73.6), new Location(45.51, -73.61))));
        MapObject hut = new MapObject();
        hut.setId("hut");
        hut.setType("point", false);
        hut.setLocation(new Location(45.51, -73.61));
        trail.getChildren().add(hut);
        MercatorProjectionImpl projection = new MercatorProjectionImpl(new Point(0, 0), new Location(46, -74), new Point(1000, 1000), new Location(45, -73));
        OSMProjectionProxy proxy = new OSMProjectionProxy(projection, new Location(46, -74), new Location(45, -73), 12, new Size(1000, 1000));

        List<MapElement> elements = new MapElementFactory(engine().resourceManager(), NumberFactoryGenericImpl.instance(), engine().geoJSONFeatureFactory(), "en", 12, projection, engine().mapObjectService())
                .createFor(trail, false, true, true, engine().genericBitmapRepository(), proxy, false);

        assertEquals(2, elements.size());
        assertEquals(2, ((Shape) elements.get(0)).getGeoPoints(true).get(0).size());
    }

    /** When the device reports that its location is no longer available, the map says so. */
    @Test
    public void lostLocationIsAnnouncedOnTheMap() throws Exception {
        NewMapActivity activity = openMap("ondago://bundles/testvalley/maps/main");

        engine().gpsManager().handleGPSAvailability(false);
        idle();
        String shown = JobSteps.textsIn(JobSteps.layOut((View) activity.findViewById(R.id.messages_list)));
        assertTrue(shown, shown.contains(engine().resourceManager().getString(NewMapResources.LOCATION_NOT_AVAILABLE_WARNING)));
    }

    /** A change to the test map's definition, which may throw as JSONObject's calls do. */
    interface DefinitionChange {
        void apply(JSONObject definition) throws Exception;
    }

    /** Opens the test map with its definition changed, served in place of the bundle's content for this open only. */
    static void openMapWithDefinition(DefinitionChange change) throws Exception {
        File content = new File("../stubs/server/mapbundles/testvalley/content").getCanonicalFile();
        JSONObject definition = new JSONObject(new String(Files.readAllBytes(new File(content, "map_main.json").toPath()), StandardCharsets.UTF_8));
        change.apply(definition);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("map_main.json"));
            zip.write(definition.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] original = Files.readAllBytes(new File(content.getParentFile(), "content.omb").toPath());
        ContentServer.route("/mapbundles/testvalley/content.omb",
                exchange -> ContentServer.send(exchange, 200, "application/octet-stream", archive.toByteArray()));
        try {
            openMap("ondago://bundles/testvalley/maps/main");
        } finally {
            ContentServer.route("/mapbundles/testvalley/content.omb",
                    exchange -> ContentServer.send(exchange, 200, "application/octet-stream", original));
        }
    }

    /** Installs the test bundle and opens the map link, waiting until the map has loaded. */
    static NewMapActivity openMap(String link) throws Exception {
        install("testvalley");
        NewMapActivity activity = openLink(link, NewMapActivity.class);
        waitUntil(() -> activity.findViewById(R.id.loading_indicator).getVisibility() != View.VISIBLE);
        return activity;
    }

    // region install through the app's installer

    /**
     * The bundle's entry of the shipped catalog (stubs/server/catalog/bundles.json), converted as the catalog
     * converts it, is installed by the app's MapBundleInstaller: its archive is downloaded through the system
     * download manager (which the test plays, see completeDownload).
     */
    static void install(String bundleId) throws Exception {
        ContentServer.start();
        JSONArray catalog;
        try (InputStream in = new URL(ContentServer.URL + "/catalog/bundles.json").openStream()) {
            catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String json = null;
        for (int i = 0; i < catalog.length(); i++) {
            if (bundleId.equals(catalog.getJSONObject(i).getString("uniqueIdentifier"))) {
                json = catalog.getJSONObject(i).toString();
            }
        }
        MapBundle bundle = new MapBundleConverter(engine().fileManager(), engine().settingsManager())
                .convert(engine().jsonParser().parseObject(json));

        AtomicReference<Object> outcome = new AtomicReference<>();
        engine().mapBundleInstaller().install(bundle, new MapBundleInstaller.MapBundleInstallerCallback() {
            public void handleDownloadProgress(long bytesDownloaded, long bytesTotal, boolean partialUpdate) { }
            public void handleStartingInstallation() { }
            public void handleInstallationProgress(float progress) { }
            public void handleSuccess(MapBundle installed, boolean partialUpdate) { outcome.set(installed); }
            public void handleFailure(OndagoError error) { outcome.set(error); }
        });
        completeDownload();
        waitUntil(() -> outcome.get() != null);
        assertTrue("install failed: " + outcome.get(), outcome.get() instanceof MapBundle);
    }

    /**
     * The system download service's part for the bundle archive the app requested: it fetches the URL from the
     * content server and reports the download complete.
     */
    public static void completeDownload() throws Exception {
        DownloadManager downloadManager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(downloadManager);
        long[] archive = {-1}; // the bundle's archive: another download may be asked for first
        waitUntil(() -> {
            for (long i = 0; i <= downloads.getRequestCount(); i++) {
                archive[0] = downloads.getRequest(i) != null && shadowOf(downloads.getRequest(i)).getUri().getPath().endsWith(".omb") ? i : archive[0];
            }
            return archive[0] >= 0;
        });
        long id = archive[0];
        Uri uri = shadowOf(downloads.getRequest(id)).getUri();
        File file = File.createTempFile("download", ".omb");
        try (InputStream in = new URL(uri.toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DownloadsProvider.files.put(id, file);
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The system download provider: hands out the files the downloads left. */
    public static class DownloadsProvider extends ContentProvider {
        static final Map<Long, File> files = new HashMap<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(files.get(Long.parseLong(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    // endregion

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
