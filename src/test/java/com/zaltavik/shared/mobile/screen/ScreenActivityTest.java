package com.zaltavik.shared.mobile.screen;

import static com.zaltavik.ondago.application.JobSteps.clickText;
import static com.zaltavik.ondago.application.JobSteps.layOut;
import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldelio.ondagocommon.catalog.CategoryManager;
import com.raldelio.ondagocommon.datasource.converter.MapBundleConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Category;
import com.raldelio.ondagocommon.model.MapBundle;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.application.StartupActivity;
import com.zaltavik.ondago.application.catalog.bundledetail.MapBundleDetailActivity;
import com.zaltavik.ondago.application.map.world.WorldMapFragment;
import com.zaltavik.ondago.activity.bundlelist.downloadlist.DownloadedMapBundleListActivity;
import com.zaltavik.shared.config.ApplicationConfiguration;
import com.zaltavik.shared.mobile.R;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.mobile.screen.cell.widget.ScrollableWidgetCellImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The home screen the app opens on (appOpeningDeepLink): the server's screen definition gives the
 * tabs, its catalog page the widget listing the map bundles; the downloads tab lists the
 * installed bundles, each opening its detail, as does the downloads link, whose
 * rows delete their bundle; the World map tab places the bundles of the catalog's sections.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest extends AppTest {

    private static final String HOME_LINK = "ondago://customScreen?provider=" + ContentServer.URL + "/catalog/home.json";

    @Test
    public void openingLinkShowsTabsAndCatalogBundles() {
        ScreenActivity activity = openLink(HOME_LINK, ScreenActivity.class);

        waitUntil("the catalog page", () -> texts(activity).contains("Test Valley"), 10000);
        BottomNavigationView tabs = activity.findViewById(R.id.screen_navigation_view);
        assertEquals(3, tabs.getMenu().size());
        assertEquals("Maps", tabs.getMenu().getItem(0).getTitle().toString());
        assertEquals("Downloads", tabs.getMenu().getItem(1).getTitle().toString());
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("Map bundles"));
        assertTrue(texts.toString(), texts.contains("Mont Gris park"));
    }

    @Test
    public void fullHorizontalCardsAreNoWiderThanTheScreen() {
        // A 360 dp screen of 1080 px.
        DimensStrategy.Result dimens = new DimensStrategy().calculate(360f, 1080, 0);
        assertTrue(dimens.getFullHorizontalCard().toString(), dimens.getFullHorizontalCard().getWidthPx() <= 1080);
    }

    @Test
    public void downloadsTabListsTheInstalledBundles() {
        // What the installer records once a bundle is installed.
        MapBundle installed = new MapBundleConverter(engine().fileManager(), engine().settingsManager()).convert(
                engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"testvalley\", \"name\": {\"en\": \"Test Valley\"}, \"version\": 1, \"formatVersion\": 2.0}"));
        engine().mapBundleDatasource().saveInstalledBundlesList(Collections.singletonList(installed));
        ScreenActivity activity = openLink(HOME_LINK, ScreenActivity.class);
        waitUntil("the catalog page", () -> texts(activity).contains("Mont Gris park"), 10000);

        BottomNavigationView tabs = activity.findViewById(R.id.screen_navigation_view);
        tabs.findViewById(tabs.getMenu().getItem(1).getItemId()).performClick();
        waitUntil("the downloads page", () -> !texts(activity).contains("Mont Gris park")
                && texts(activity).contains("Test Valley"), 10000);

        // A tap on the downloaded bundle opens its detail, whose delete button removes it.
        assertTrue(tapShown(activity.getWindow().getDecorView(), "Test Valley"));
        MapBundleDetailActivity detail = open(activity, MapBundleDetailActivity.class);
        waitUntil("the bundle detail", () -> texts(detail).contains("Delete"), 10000);
        assertTrue(texts(detail).toString(), texts(detail).contains("Test Valley"));
        assertTrue(tapShown(detail.getWindow().getDecorView(), "Delete"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the bundle removed", () -> engine().mapBundleDatasource().loadInstalledBundlesLocalFile().isEmpty(), 10000);
    }

    @Test
    public void worldMapTabPlacesTheCatalogBundlesAfterASlowStart() throws Exception {
        // A cold start can keep the main thread busy longer than the 2 s the app's first network
        // check (made while the application is created) allows: its answer, handled on the main
        // thread, comes too late and the connection counts as BAD for the next 10 s.
        Thread.sleep(2500);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        Intent[] next = new Intent[1];
        waitUntil("the home screen", () -> (next[0] = nextStartedActivity(startup)) != null, 20000);
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, next[0]).setup().get();
        waitUntil("the catalog page", () -> texts(home).contains("Mont Gris park"), 20000);

        BottomNavigationView tabs = home.findViewById(R.id.screen_navigation_view);
        assertEquals("World map", tabs.getMenu().getItem(2).getTitle().toString());
        tabs.findViewById(tabs.getMenu().getItem(2).getItemId()).performClick();
        // The map draws nothing here (no Google Maps renderer): its controller's list holds the bundles it places.
        List<String> placed = new ArrayList<>();
        waitUntil("the bundles of the catalog's sections", () -> !worldMapBundleIds(home, placed).isEmpty(), 20000);
        assertEquals(placed.toString(), 2, placed.size());
        assertTrue(placed.toString(), placed.containsAll(Arrays.asList("testvalley", "mont-gris")));
        assertEquals(1, engine().mapBundleSectionDatasource().loadSectionsLocalFile().size());
    }

    @Test
    public void worldMapCategoryLookupIsAnsweredAgainAfterTheCategoriesFailedToLoad() {
        // The catalog server has no categories file: each lookup the World map makes for a bundle
        // is still answered (the bundle is then placed without a category).
        CategoryManager categories = engine().categoryManager();
        for (int i = 1; i <= 2; i++) {
            AtomicBoolean answered = new AtomicBoolean();
            categories.getMostRelevantCategoryFromList(Arrays.asList("park"), null, new CategoryManager.CategoryLoadedCallback() {
                @Override
                public void handleSuccess(List<Category> found) {
                    answered.set(true);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    answered.set(true);
                }
            });
            waitUntil("category lookup " + i + " answered", answered::get, 10000);
        }
    }

    @Test
    public void aFullHorizontalCardShowsItsTitleInTheViewOfACardThatHadNone() throws Exception {
        // The first card of the row has no title; scrolling the row hands its view on to a later card.
        StringBuilder cards = new StringBuilder("{\"id\": \"card0\", \"type\": \"fullHorizontalCardWidgetItem\"}");
        for (int i = 1; i <= 8; i++) {
            cards.append(", {\"id\": \"card").append(i).append("\", \"type\": \"fullHorizontalCardWidgetItem\", \"title\": {\"en\": \"Card ").append(i).append("\"}}");
        }
        View firstCard = firstCardViewAfterScrolling("cards", cards, "Card 1");
        TextView title = firstCard.findViewById(R.id.full_horizontal_card_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Card "));
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void aWildCardShowsItsButtonInTheViewOfACardThatHadNone() throws Exception {
        // The first card of the row has no button label; scrolling the row hands its view on to a later card.
        StringBuilder cards = new StringBuilder("{\"id\": \"wild0\", \"type\": \"wildCardWidgetItem\", \"title\": {\"en\": \"Wild 0\"}}");
        for (int i = 1; i <= 8; i++) {
            cards.append(", {\"id\": \"wild").append(i).append("\", \"type\": \"wildCardWidgetItem\", \"title\": {\"en\": \"Wild ").append(i)
                    .append("\"}, \"buttonLabel\": {\"en\": \"Go ").append(i).append("\"}}");
        }
        View firstCard = firstCardViewAfterScrolling("wildcards", cards, "Wild 0");
        TextView button = firstCard.findViewById(R.id.wild_card_button);
        assertTrue(button.getText().toString(), button.getText().toString().startsWith("Go "));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void aWidgetWhoseAdsAllFailToLoadShowsItsItems() throws Exception {
        // An app configured with an ad unit; the ad service has no ad to give (no fill).
        ApplicationConfiguration configuration = EngineMobile.INSTANCE.getApplicationConfiguration();
        Field adUnitId = ApplicationConfiguration.class.getDeclaredField("adUnitId");
        adUnitId.setAccessible(true);
        adUnitId.set(configuration, "ad-unit");
        try {
            ScreenActivity activity = openPage("ads", "{\"id\": \"ads_widget\", \"type\": \"flexBoxWidget\", "
                    + "\"dataStreams\": [{\"id\": \"ads_stream_" + System.nanoTime() + "\", \"providerType\": \"widget_item\", \"zoneId\": \"main\", \"type\": \"static\", \"nbAds\": 1, \"widgetItems\": ["
                    + "{\"id\": \"hut\", \"type\": \"smallFullHorizontalWidgetItem\", \"title\": {\"en\": \"Lake hut\"}}]}]}");
            waitUntil("the widget's item", () -> texts(activity).contains("Lake hut"), 10000);
        } finally {
            adUnitId.set(configuration, null);
        }
    }

    @Test
    public void aBackNavigationAskedWhileTheScreenIsPausedIsMadeWhenItResumes() {
        engine().navigationManager().navigateTo(HOME_LINK, false);
        idle();
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class, nextStartedActivity(null)).setup();
        waitUntil("the catalog page", () -> texts(screen.get()).contains("Mont Gris park"), 10000);
        screen.pause();
        // With no screen in front, the back navigation waits for one.
        EngineMobile.INSTANCE.getNavigationManager().navigateBack(null);
        screen.resume();
        // The screen is the task's root, so going back opens the startup screen.
        Intent back = nextStartedActivity(screen.get());
        assertEquals(StartupActivity.class.getName(), back == null ? null : back.getComponent().getClassName());
    }

    /**
     * Opens a page whose horizontal row holds the given cards, lays the row out at a phone's width and scrolls it
     * card by card to its end; returns the first card's view, which a later card reuses.
     */
    private static View firstCardViewAfterScrolling(String name, CharSequence cards, String firstText) throws IOException {
        ScreenActivity activity = openPage(name, "{\"id\": \"" + name + "_widget\", \"type\": \"scrollableWidget\", \"scrollType\": \"horizontal\", "
                + "\"dataStreams\": [{\"id\": \"" + name + "_stream\", \"providerType\": \"widget_item\", \"zoneId\": \"main\", \"type\": \"static\", \"widgetItems\": [" + cards + "]}]}");
        waitUntil("the cards", () -> texts(activity).contains(firstText), 10000);
        ScrollableWidgetCellImpl row = layOut(firstView(ScrollableWidgetCellImpl.class, activity.getWindow().getDecorView()));
        View firstCard = row.getChildAt(0);
        for (int i = 0; i < 8; i++) {
            row.scrollBy(firstCard.getWidth(), 0);
            idle();
        }
        assertTrue("the first card's view is reused", firstCard.getParent() == row);
        return firstCard;
    }

    /** Opens a screen of one tab whose page holds the given widget, served under /name/. */
    private static ScreenActivity openPage(String name, String widget) throws IOException {
        byte[] screen = ("{\"id\": \"" + name + "\", \"welcomeTab\": \"main\", \"tabs\": [{\"id\": \"main\", \"title\": {\"en\": \"Main\"}, "
                + "\"pageUrl\": \"" + ContentServer.URL + "/" + name + "/page.json\"}]}").getBytes(StandardCharsets.UTF_8);
        byte[] page = ("{\"id\": \"" + name + "_page\", \"type\": \"scrollablePage\", \"scrollType\": \"vertical\", \"widgets\": [" + widget + "]}").getBytes(StandardCharsets.UTF_8);
        ContentServer.route("/" + name + "/screen.json", exchange -> ContentServer.send(exchange, 200, "application/json", screen));
        ContentServer.route("/" + name + "/page.json", exchange -> ContentServer.send(exchange, 200, "application/json", page));
        return openLink("ondago://customScreen?provider=" + ContentServer.URL + "/" + name + "/screen.json", ScreenActivity.class);
    }

    /** The ids of the bundles the World map tab holds (none while they are not loaded), into ids. */
    @SuppressWarnings("unchecked")
    private static List<String> worldMapBundleIds(ScreenActivity home, List<String> ids) {
        ids.clear();
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            Object controller = page instanceof WorldMapFragment ? field(page, "controller") : null;
            List<MapBundle> bundles = controller != null ? (List<MapBundle>) field(controller, "mapBundles") : null;
            for (int i = 0; bundles != null && i < bundles.size(); i++) {
                ids.add(bundles.get(i).getId());
            }
        }
        return ids;
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the shown view with that text (or the clickable row holding it). */
    private static boolean tapShown(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            idle();
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapShown(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsLinkListsTheInstalledBundles() {
        MapBundleConverter converter = new MapBundleConverter(engine().fileManager(), engine().settingsManager());
        engine().mapBundleDatasource().saveInstalledBundlesList(Arrays.asList(
                converter.convert(engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"testvalley\", \"name\": {\"en\": \"Test Valley\"}}")),
                converter.convert(engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"montgris\", \"name\": {\"en\": \"Mont Gris park\"}}"))));

        DownloadedMapBundleListActivity downloads = openLink("ondago://downloadedMapBundleList", DownloadedMapBundleListActivity.class);
        ListView list = downloads.findViewById(com.zaltavik.ondago.R.id.mapBundlesListView);
        waitUntil("the downloads listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertTrue(textsIn(layOut(list).getChildAt(0)).contains("Test Valley"));
        assertTrue(textsIn(list.getChildAt(1)).contains("Mont Gris park"));

        // A row's Delete button removes that row's bundle.
        clickText(list.getChildAt(1), "Delete");
        waitUntil("the bundle deleted", () -> engine().mapBundleDatasource().loadInstalledBundlesLocalFile().size() == 1
                && list.getAdapter().getCount() == 1, 10000);
        assertEquals("testvalley", engine().mapBundleDatasource().loadInstalledBundlesLocalFile().get(0).getId());
        assertTrue(textsIn(layOut(list).getChildAt(0)).contains("Test Valley"));
    }

    @Test
    public void aScrolledAwayBundlesLateIconDoesNotShowOnTheRowThatReusesItsView() throws Exception {
        // Test Valley's icon is still downloading when the list scrolls its row away; the other
        // bundles have none.
        CountDownLatch iconAsked = new CountDownLatch(1);
        CountDownLatch scrolled = new CountDownLatch(1);
        AtomicBoolean iconSent = new AtomicBoolean();
        byte[] png = Files.readAllBytes(new File("../stubs/server/ping.png").toPath());
        ContentServer.route("/late-icon.png", exchange -> {
            iconAsked.countDown();
            try {
                scrolled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ContentServer.send(exchange, 200, "image/png", png);
            iconSent.set(true);
        });
        MapBundleConverter converter = new MapBundleConverter(engine().fileManager(), engine().settingsManager());
        List<MapBundle> bundles = new ArrayList<>();
        bundles.add(converter.convert(engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"testvalley\", \"name\": {\"en\": \"Test Valley\"}, \"iconImageUrl\": {\"2x\": \"" + ContentServer.URL + "/late-icon.png\"}}")));
        for (int i = 1; i <= 80; i++) {
            bundles.add(converter.convert(engine().jsonParser().parseObject("{\"uniqueIdentifier\": \"bundle" + i + "\", \"name\": {\"en\": \"Bundle " + i + "\"}}")));
        }
        engine().mapBundleDatasource().saveInstalledBundlesList(bundles);

        DownloadedMapBundleListActivity downloads = openLink("ondago://downloadedMapBundleList", DownloadedMapBundleListActivity.class);
        ListView list = downloads.findViewById(com.zaltavik.ondago.R.id.mapBundlesListView);
        waitUntil("the icon asked for", () -> list.getAdapter() != null && list.getAdapter().getCount() == 81
                && layOut(list).getChildCount() > 0 && iconAsked.getCount() == 0, 10000);
        View testValleyRow = list.getChildAt(0);
        list.scrollListBy(100);
        assertTrue("the row's view is reused", testValleyRow.getParent() == list && !textsIn(testValleyRow).contains("Test Valley"));

        scrolled.countDown();
        waitUntil("the icon sent", iconSent::get, 10000);
        // Volley hands the image over on the main thread after a short batching delay.
        long settled = System.currentTimeMillis() + 1000;
        waitUntil("the icon's answer handled", () -> System.currentTimeMillis() > settled, 5000);
        ImageView icon = testValleyRow.findViewById(com.zaltavik.ondago.R.id.mapBundleIconImageView);
        assertNull(textsIn(testValleyRow) + " shows Test Valley's icon", ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }
}
