/*
 * Screen that lists the installed map bundles and lets the user open or delete them. onCreate
 * reads the installed bundles from the local file. It builds a DownloadedMapBundleListController
 * from that list and from engine services, then signals that the list appeared. refreshListContent
 * is the native-side delegate method and builds a new adapter over whatever list it is given. Row
 * taps open the bundle through a deep-link URL, and delete taps are passed back to the controller.
 */
package com.zaltavik.ondago.activity.bundlelist.downloadlist;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raldelio.ondagocommon.application.bundle.downloadlist.DownloadedMapBundleListController;
import com.raldelio.ondagocommon.application.bundle.downloadlist.NativeDownloadedMapBundleListController;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.activity.OndagoActivity;

import java.util.List;

public class DownloadedMapBundleListActivity extends OndagoActivity implements
    NativeDownloadedMapBundleListController {

    //==============================================================================================
    //
    //	CLASS VARIABLE

    private DownloadedMapBundleListController controller;

    public static final String PARAM_MAP_BUNDLES = "mapBundles";

    //==============================================================================================
    //
    //	INIT

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_map_bundle_list);
        // Shows the up arrow, which onOptionsItemSelected handles by closing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read before the controller is built, because the controller takes this list at
        // construction.
        List<MapBundle> installedMapBundles = ondagoEngine()
            .mapBundleDatasource()
            .loadInstalledBundlesLocalFile();
        this.controller = new DownloadedMapBundleListController(
            this,
            ondagoEngine().mapBundleInstaller(),
            ondagoEngine().notificationManager(),
            ondagoEngine().asyncManager(),
            ondagoEngine().resourceManager(),
            installedMapBundles
        );
        // Called only after the controller field is set, since the delete handler made in
        // refreshListContent calls through that field.
        this.controller.handleListAppeared();
    }

    //==============================================================================================
    //
    //	CREATE OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the action bar shows nothing beyond the up
        // arrow.
        return true;
    }

    //==============================================================================================
    //
    //	OPTIONS ITEM SELECTED

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    //
    //	DELEGATE - [NATIVE MAP BUNDLE LIST CONTROLLER]

    @Override
    public void refreshListContent(final List<MapBundle> mapBundles) {
        // A fresh adapter is built on every call and replaces the old one, so the list shows
        // exactly the list passed in.
        DownloadedMapBundleArrayAdapter adapter =
            new DownloadedMapBundleArrayAdapter(this, mapBundles);
        adapter.setDownloadedMapBundleArrayAdapterListener(
            new DownloadedMapBundleArrayAdapter.DownloadedMapBundleArrayAdapterListener() {
                @Override
                public void onDeleteMapBundle(MapBundle mapBundle) {
                    controller.handleDeleteMapBundle(mapBundle);
                }
            }
        );
        ListView listView = findViewById(R.id.mapBundlesListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken from the adapter, so it is the bundle at the tapped position in the latest
                // list.
                MapBundle mapBundle = (MapBundle) parent.getItemAtPosition(position);
                if (mapBundle != null) {
                    // Create deepLink Url to open the downloaded map bundle
                    String url = DeepLinkingBuilder
                        .create(OndagoApplication
                            .sharedInstance().getEngine().applicationConfiguration()
                            .getBaseAppDomain())
                        .forMapBundle(mapBundle.getId())
                        .build();
                    // The screen opens by handing the deep-link URL to the navigation manager, not
                    // by starting an activity directly.
                    ondagoEngine().navigationManager().navigateTo(url, false);
                }
            }
        });
    }
}
