/*
 * Answers questions about map bundles installed on the device, using only local datasource reads.
 * Every query calls loadInstalledMapBundles again, so nothing is cached between calls. Checks at
 * item level also load each bundle's items from the item datasource. Lookups are linear scans that
 * stop at the first match, and a null or empty bundle list gives false or null.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.datasource.MapBundleItemDatasource;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.List;

public class MapBundleService extends BaseOndagoAPIService {

    /**
     * Supplies the list of installed bundles; the item datasource below supplies the items of each
     * bundle.
     */
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleItemDatasource mapBundleItemDatasource;

    public MapBundleService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, MapBundleDatasource mapBundleDatasource, MapBundleItemDatasource mapBundleItemDatasource, ApplicationConfiguration configuration) {
        super(networkManager, environment, firebaseManager, asyncManager, configuration);

        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleItemDatasource = mapBundleItemDatasource;
    }


    /**
     * Reads the local file through the datasource on every call. Callers in this class treat a
     * null result as no bundles installed.
     */
    public List<MapBundle> loadInstalledMapBundles() {
        return mapBundleDatasource.loadInstalledBundlesLocalFile();
    }


    public List<MapBundleItem> loadInstalledMapBundleItemsForMapBundle(MapBundle mapBundle) {
        return mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle);
    }


    /**
     * A null id returns false without reading storage. Otherwise each installed bundle's id is
     * compared with equals.
     */
    public boolean isMapBundleInstalled(String mapBundleId) {
        if (mapBundleId == null) {
            return false;
        }

        List<MapBundle> installedMaps = loadInstalledMapBundles();
        if (installedMaps != null && installedMaps.size() > 0) {
            for (MapBundle mapBundle : installedMaps) {
                if (mapBundleId.equals(mapBundle.getId())) {
                    return true;
                }
            }

        }

        return false;
    }


    /**
     * A null item id returns false. mapBundleId only narrows the search: when null, the items of
     * every installed bundle are searched. For example, ("b1", "m7") checks only the items of
     * bundle b1 for m7, while (null, "m7") returns true if any installed bundle holds m7.
     */
    public boolean isMapInstalled(String mapBundleId, String mapBundleItemId) {

        if (mapBundleItemId != null) {

            List<MapBundle> installedMapBundles = loadInstalledMapBundles();
            if (installedMapBundles != null && installedMapBundles.size() > 0) {
                for (MapBundle mapBundle : installedMapBundles) {
                    if (mapBundleId != null && !ObjectUtils.areValuesEqual(mapBundle.getId(), mapBundleId)) {
                        continue;
                    }


                    List<MapBundleItem> mapBundleItems = mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle);
                    // The item list is iterated with no null check, so the item datasource must
                    // return a list, even an empty one, for each bundle scanned.
                    for (MapBundleItem mapBundleItem: mapBundleItems) {
                        if (ObjectUtils.areValuesEqual(mapBundleItem.getId(), mapBundleItemId)) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }


    /**
     * Returns true as soon as one installed bundle has this publisher id. A null publisher id
     * returns false.
     */
    public boolean isMapBundleFromPublisherInstalled(String publisherId) {
        if (publisherId != null) {
            List<MapBundle> mapBundles = loadInstalledMapBundles();
            if (mapBundles != null && mapBundles.size() > 0) {
                for (MapBundle mapBundle : mapBundles) {
                    if (ObjectUtils.areValuesEqual(publisherId, mapBundle.getPublisherId())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Returns the first bundle, in the order the datasource lists them, whose items include mapId.
     * It returns null when no bundle holds it or mapId is null. Unlike isMapInstalled, there is no
     * bundle filter here.
     */
    public MapBundle findInstalledMapBundleForMapId(String mapId) {
        if (mapId != null) {
            List<MapBundle> installedMapBundles = loadInstalledMapBundles();
            if (installedMapBundles != null && installedMapBundles.size() > 0) {
                for (MapBundle mapBundle : installedMapBundles) {
                    List<MapBundleItem> mapBundleItems = mapBundleItemDatasource.loadLocalItemsForBundle(mapBundle);
                    for (MapBundleItem mapBundleItem : mapBundleItems) {
                        if (ObjectUtils.areValuesEqual(mapBundleItem.getId(), mapId)) {
                            return mapBundle;
                        }
                    }
                }
            }
        }
        return null;
    }

}
