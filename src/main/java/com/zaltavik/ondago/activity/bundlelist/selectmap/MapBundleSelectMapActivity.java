/*
 * Shows the maps of one locally installed bundle in a grid and opens the map screen for the map
 * the user taps. The bundle id arrives as a string extra. A background task looks the bundle up,
 * and then, back on the main thread, sets the title, starts an asynchronous item load and attaches
 * the click listener. The item load hands the adapter, or an error dialog, back to the main
 * thread, and both outcomes hide the loading notification shown at start. The mapBundle field is
 * written by the lookup and then read by the item load and by the click handler, which are set up
 * only once it is non-null.
 */
package com.zaltavik.ondago.activity.bundlelist.selectmap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.map.MapActivity;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.notification.NotificationBuilder;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.shared.mobile.engine.EngineMobile;

import java.util.List;

@Deprecated
public class MapBundleSelectMapActivity extends OndagoActivity {

    /**
     * Carries the bundle id as a String, not a MapBundle object, and shares its value "mapBundle"
     * with RETURNED_MAP_BUNDLE.
     */
    public static final String PARAM_MAP_BUNDLE = "mapBundle";
    public static final String RETURNED_MAP_BUNDLE = "mapBundle";
    public static final String RETURNED_MAP_BUNDLE_ITEM = "mapBundleItem";

    /**
     * Null until the background lookup finishes, and stays null if no installed bundle has the id.
     */
    private MapBundle mapBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned instance is not kept, and later code reaches the engine through
        // ondagoEngine().
        OndagoEngine.newInstance(this);

        setContentView(R.layout.activity_bundle_select_map);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String mapBundleId = this.getIntent().getStringExtra(PARAM_MAP_BUNDLE);
        // Without an id, no notification is shown, no lookup runs and the grid never gets an
        // adapter.
        if (mapBundleId != null) {
            this.ondagoEngine().notificationManager().showLoadingNotification(this.ondagoEngine().resourceManager().loading());

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread, and onPostExecute reads the field afterwards on
                    // the main thread.
                    mapBundle = ondagoEngine().mapBundleDatasource().searchLocallyInstalledBundleWithId(mapBundleId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // An unknown id only hides the loading notification: no error is shown and the
                    // grid stays empty.
                    if (mapBundle != null) {
                        // The title uses the environment's locale language, while grid cells use
                        // the content display language from settings, so the two can differ.
                        setTitle(mapBundle.getName().get(EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage()));
                        loadMapBundleItems();
                        // Attaching the listener before items arrive cannot cause a click on a
                        // missing item, because the grid has no cells until the adapter is set.
                        setupGridView();
                    } else {
                        ondagoEngine().notificationManager().hideAllNotifications();
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bundle_select_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation just closes this screen and sets no result.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupGridView() {
        GridView gridView = (GridView) this.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the grid's adapter is a MapBundleItemArrayAdapter.
                MapBundleItem item = (MapBundleItem) parent.getItemAtPosition(position);

                Intent intent = new Intent(MapBundleSelectMapActivity.this, MapActivity.class);
                // The extra keys are bare literals, so renaming one here requires the same change
                // wherever the map screen reads them.
                intent.putExtra("mapBundleId", MapBundleSelectMapActivity.this.mapBundle.getId());
                intent.putExtra("mapId", item.getId());

                startActivity(intent);
            }
        });
    }

    private void loadMapBundleItems() {
        AsyncUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                // Both callbacks switch to the main thread through runOnMainThread before touching
                // views, so they do not depend on the thread the datasource calls them on.
                ondagoEngine().mapBundleItemDatasource().loadItemsForBundle(mapBundle, false, new MapBundleItemDatasource.MapBundleItemDatasourceCallback() {
                    @Override
                    public void handleSuccess(List<MapBundleItem> items) {
                        // The adapter is built on the callback's thread, and only attaching it to
                        // the grid is deferred to the main thread.
                        final MapBundleItemArrayAdapter adapter = new MapBundleItemArrayAdapter(MapBundleSelectMapActivity.this, items);

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                GridView gridView = (GridView) MapBundleSelectMapActivity.this.findViewById(R.id.gridView);
                                gridView.setAdapter(adapter);

                                // Hides the loading notification shown in onCreate, after the
                                // items are in place.
                                MapBundleSelectMapActivity.this.ondagoEngine().notificationManager().hideAllNotifications();
                            }
                        };

                        AsyncUtils.runOnMainThread(runnable, MapBundleSelectMapActivity.this);

                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        /* Bundle item could not be loaded */
                        Log.e("BundleSelectMapActivity", "Error: " + error.getCode() + " --- " + error.getDetail());

                        AsyncUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationBuilder.newErrorDialog(MapBundleSelectMapActivity.this,
                                        R.string.error_has_occurred,
                                        R.string.error_occurred_while_loading_maps).show();
                                // Hiding happens after the dialog is shown, so the dialog stays
                                // up.
                                MapBundleSelectMapActivity.this.ondagoEngine().notificationManager().hideAllNotifications();
                            }
                        }, MapBundleSelectMapActivity.this);
                    }
                });
            }
        });
    }

}
