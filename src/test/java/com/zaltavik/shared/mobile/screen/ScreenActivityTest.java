package com.zaltavik.shared.mobile.screen;

import static com.zaltavik.ondago.application.JobSteps.textsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldelio.ondagocommon.datasource.converter.MapBundleConverter;
import com.raldelio.ondagocommon.model.MapBundle;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.ContentServer;
import com.zaltavik.ondago.application.catalog.bundledetail.MapBundleDetailActivity;
import com.zaltavik.ondago.activity.bundlelist.downloadlist.DownloadedMapBundleListActivity;
import com.zaltavik.shared.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The home screen the app opens on (appOpeningDeepLink): the server's screen definition gives the
 * tabs, its catalog page the widget listing the map bundles (job 11); the downloads tab lists the
 * installed bundles (job 13), each opening its detail (job 12), as does the downloads link.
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
        String rows = textsIn(list.getAdapter().getView(0, null, list)) + textsIn(list.getAdapter().getView(1, null, list));
        assertTrue(rows, rows.contains("Test Valley") && rows.contains("Mont Gris park"));
    }
}
