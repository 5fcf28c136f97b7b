/*
 * Shows the details of one map object as action-bar tabs. onCreate uses an object handed over
 * through ActivityParametersManager when one is present. Otherwise it finds the object from the
 * bundle, map and object ids in the intent extras, searching the installed bundles, then the
 * bundle's items, then the map's object tree. When the object has a name, the title is set with
 * tokens resolved, and each tab definition that TabFragmentFactory can instantiate becomes a tab
 * that swaps fragments in tabContentContainer.
 */
package com.zaltavik.ondago.activity.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.tab.PhotoTab;
import com.raldelio.ondagocommon.model.tab.PlainTextTab;
import com.raldelio.ondagocommon.model.tab.Tab;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.activity.tab.TabFragmentFactory;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.navigation.ActivityParametersManager;
import com.zaltavik.shared.mobile.engine.EngineMobile;

import java.util.List;

/**
 * This class is responsible to display the MapObject details information
 * Contain a tabview layout.
 *
 */
public class MapObjectDetailActivity extends OndagoActivity {


    /**
     * Intent extra keys for the id lookup; PARAM_MAP_OBJECT instead keys the in-memory parameter
     * read from ActivityParametersManager.
     */
    public static final String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    public static final String PARAM_MAP_ID = "mapId";
    public static final String PARAM_MAP_OBJECT_ID = "mapObjectId";
    public static final String PARAM_MAP_OBJECT = "mapObject";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        OndagoEngine ondagoEngine = OndagoEngine.newInstance(this);

        MapBundle mapBundle;
        Map map;
        MapObject mapObject = null;

        setContentView(R.layout.activity_map_object_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An object returned here takes precedence; the id lookup below runs only when this gives
        // null.
        mapObject = (MapObject) ActivityParametersManager.sharedInstance().popParameter(
                MapObjectDetailActivity.class,
                PARAM_MAP_OBJECT
        );

        if (mapObject != null) {

            if (mapObject != null && mapObject.getName() != null) {
                setTitle(ondagoEngine.tokenResolver().resolveTextTokens(mapObject,
                        mapObject.getName().get(ondagoEngine.settingsManager().getContentDisplayLanguage())));
            }

        }  else {
            // Absent extras yield null ids; a null bundle id matches no installed bundle, so no
            // object is found and no tabs are built.
            String mapBundleId = this.getIntent().getStringExtra(PARAM_MAP_BUNDLE_ID);
            String mapId = this.getIntent().getStringExtra(PARAM_MAP_ID);
            String mapObjectId = this.getIntent().getStringExtra(PARAM_MAP_OBJECT_ID);

            mapBundle = loadMapBundle(mapBundleId);

            if (mapBundle != null) {
                map = loadMap(mapBundle, mapId);
                if (map != null) {
                    mapObject = findMapObject(mapObjectId, map.getObjects());

                }
            }
        }

        // The title uses the content display language, while tab names use the environment's
        // locale language.
        if (mapObject != null && mapObject.getName() != null) {
            setTitle(ondagoEngine.tokenResolver().resolveTextTokens(mapObject,
                    mapObject.getName().get(ondagoEngine.settingsManager().getContentDisplayLanguage())));
            // Tabs are built only for an object with a name; an unnamed object leaves the screen
            // without tabs.
            prepareTabs(mapObject);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns the first installed bundle whose id equals the argument, or null when none does.
     */
    private MapBundle loadMapBundle(String mapBundleId) {
        List<MapBundle> mapBundles =
                ondagoEngine().mapBundleDatasource().loadInstalledBundlesLocalFile();
        for (MapBundle mapBundle : mapBundles) {
            if (mapBundle.getId().equals(mapBundleId)) {
                return mapBundle;
            }
        }
        return null;
    }

    /**
     * Picks the bundle item with the matching id and loads its map definition; returns null when
     * no item matches.
     */
    private Map loadMap(MapBundle mapBundle, String mapId) {
        // list and choose the right mapBundleItem
        List<MapBundleItem> mapBundleItems =
                ondagoEngine().mapBundleItemDatasource().loadLocalItemsForBundle(mapBundle);
        for (MapBundleItem mapBundleItem : mapBundleItems) {
            if (mapBundleItem.getId().equals(mapId)) {
                return ondagoEngine().mapDatasource().loadMapDefinition(mapBundle, mapBundleItem);
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search: each object is checked before its children, so a parent with
     * the id wins over a descendant with the same id. Example: for objects A with child B, then C,
     * searching for C visits A, B, then C.
     */
    private MapObject findMapObject(String mapObjectId, List<MapObject> mapObjects) {

        for (MapObject mapObject : mapObjects) {
            if (mapObjectId.equals(mapObject.getId())) {
                return mapObject;
            }
            if (mapObject.hasChildren()) {
                MapObject foundItem = findMapObject(mapObjectId, mapObject.getChildren());
                if (foundItem != null) {
                    return foundItem;
                }
            }
        }
        return null;
    }

    private void prepareTabs(MapObject mapObject) {
        if (mapObject != null && mapObject.getTabs() != null) {
            OndagoEngine ondagoEngine = OndagoEngine.newInstance(this);

            ActionBar actionBar = getSupportActionBar();
            // Tab navigation has to be on before tabs are added to the action bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            for (Tab tab : mapObject.getTabs()) {

                String tabName = null;
                if (tab.getName() != null) {
                    tabName = tab.getName().get(
                            EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage()
                    );
                    tabName = ondagoEngine.tokenResolver().resolveTextTokens(mapObject, tabName);
                }

                TabFragmentFactory.TabFragmentInstanciator tabFragmentInstanciator =
                        TabFragmentFactory.createInstanciator(tab, mapObject);

                // preset default tab name.
                if (tab instanceof PlainTextTab) {
                    // Only plain-text and photo tabs get a default label; other unnamed tabs keep
                    // null text.
                    if (tabName == null) {
                        tabName = getResources().getString(R.string.detail);
                    }
                } else if (tab instanceof PhotoTab) {
                    if (tabName == null) {
                        tabName = getResources().getString(R.string.photos);
                    }
                }

                // Tab kinds the factory cannot instantiate produce no tab, even though their name
                // was computed.
                if (tabFragmentInstanciator != null) {
                    ActionBar.Tab newTab = actionBar.newTab()
                            .setText(tabName)
                            .setTabListener(new FragmentTabListener(this, tabFragmentInstanciator));
                    actionBar.addTab(newTab);
                }
            }
        }
    }

    /**
     * Each selection adds a fresh fragment to the container. Unselecting removes the one
     * created last.
     */
    private class FragmentTabListener implements ActionBar.TabListener {
        /**
         * Holds the fragment created at the latest selection, which is the one removed on
         * unselection.
         */
        private Fragment fragment;
        private Activity activity;
        private TabFragmentFactory.TabFragmentInstanciator instanciator;

        public FragmentTabListener(Activity activity, TabFragmentFactory.TabFragmentInstanciator fragmentInstanciator) {
            this.activity = activity;
            this.instanciator = fragmentInstanciator;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // instantiate a new fragment and add it to the tab content container
            fragment = instanciator.newInstance();
            ft.add(R.id.tabContentContainer, fragment);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                ft.remove(fragment);
            }
        }

        /**
         * Reselecting keeps the fragment already shown.
         */
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }
}
