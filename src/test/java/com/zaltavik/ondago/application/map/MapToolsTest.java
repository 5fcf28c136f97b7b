package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tundra.TundraWebBrowserActivity;
import com.zaltavik.ondago.application.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tools opened from the buttons of the map screen (job 18, and the rule of job 22), the hamburger's terms of use and
 * the "Keep screen on" setting on the map bundle installed by the app's installer from the bundle store
 * (stubs/server/mapbundles/testvalley).
 */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest extends AppTest {

    /**
     * Job 18: the search button lists the map's objects, and typing in the search box filters them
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
        // The layer's header row comes first, above the hut it holds.
        assertEquals("Mountain huts", rowNames(list).get(0));

        SearchView search = (SearchView) panel.findViewById(R.id.search_view);
        search.setQuery("zzz", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).isEmpty());
        search.setQuery("summit", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit hut"));
    }

    /**
     * Job 22's rule: a map that comes from a bundle file carries its own tiles, so the hamburger menu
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
