package com.zaltavik.ondago.application.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Tools opened from the buttons of the map screen (job 18, and the rule of job 22) on the map bundle installed by the
 * app's installer from the bundle store (stubs/server/mapbundles/testvalley).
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
        // The layer's header row comes first, above the hut it holds (listed once).
        assertEquals(List.of("Mountain huts", "Summit hut"), rowNames(list));

        SearchView search = (SearchView) panel.findViewById(R.id.search_view);
        search.setQuery("zzz", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).isEmpty());
        search.setQuery("summit", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit hut"));
    }

    /**
     * Job 18, place search: the words typed in the search box go to the place-search server of the
     * configuration (nominatimServiceUrl), and the places it finds for them are listed under "From the web"
     * above the map's own objects; a word shorter than three letters asks the server nothing.
     */
    @Test
    public void typedWordsSearchThePlaceServerAndListItsPlaces() throws Exception {
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        ContentServer.route("/nominatim/", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*\\bq=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            queries.add(query);
            StringBuilder places = new StringBuilder();
            for (String[] place : new String[][] {{"11", "Summit lake", "45.53", "-73.63"}, {"12", "Valley station", "45.48", "-73.58"}, {"13", "Lakeside station", "45.47", "-73.66"}}) {
                if (place[1].toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) {
                    places.append(places.length() > 0 ? "," : "").append(String.format(Locale.ROOT,
                            "{\"place_id\":\"%s\",\"display_name\":\"%s\",\"lat\":\"%s\",\"lon\":\"%s\"}", (Object[]) place));
                }
            }
            ContentServer.send(exchange, 200, "application/json", ("[" + places + "]").getBytes(StandardCharsets.UTF_8));
        });
        JobSteps.subscribeToPro();
        NewMapActivity activity = NewMapActivityTest.openMap("ondago://bundles/testvalley/maps/main");
        activity.findViewById(R.id.search_button).performClick();
        idle();
        View panel = activity.findViewById(R.id.side_panel_container);
        ListView list = (ListView) panel.findViewById(R.id.listView);
        SearchView search = (SearchView) panel.findViewById(R.id.search_view);

        search.setQuery("lake", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Summit lake"));
        assertEquals(List.of("From the web", "Lakeside station", "Summit lake"), rowNames(list));

        search.setQuery("st", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).isEmpty());
        search.setQuery("station", false);
        NewMapActivityTest.waitUntil(() -> rowNames(list).contains("Valley station"));
        assertEquals(List.of("From the web", "Lakeside station", "Valley station"), rowNames(list));
        assertEquals(List.of("lake", "station"), queries);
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
