/*
 * Loads the items of one map bundle, either by downloading them from the URL that `UrlLocator`
 * builds for the bundle or from that bundle's cached JSON file. A successful download is decoded
 * as UTF-8, parsed as a JSON array, saved to the bundle's file and converted before the list is
 * returned. Local lookups re-read and convert the file on each call and then search it by id.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.datasource.converter.MapBundleItemConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapBundleItem;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.network.UrlLocator;

import java.util.List;

public class MapBundleItemDatasource {

    private final FileManager fileManager;
    private final NetworkManager networkManager;
    private final MapBundleItemConverter converter;
    private final UrlLocator urlLocator;
    private final JSONParser jsonParser;

    public MapBundleItemDatasource(FileManager fileManager, NetworkManager networkManager, UrlLocator urlLocator, JSONParser jsonParser) {
        this.fileManager = fileManager;
        this.networkManager = networkManager;
        this.urlLocator = urlLocator;
        this.jsonParser = jsonParser;
        this.converter = new MapBundleItemConverter();
    }

    /**
     * Without a network sync the callback runs before this method returns, with whatever the
     * cached file holds.
     */
    public void loadItemsForBundle(final MapBundle mapBundle, boolean synchWithNetwork, final MapBundleItemDatasourceCallback callback) {
        if (synchWithNetwork) {
            String downloadUrl = urlLocator.mapBundleItemsUrl(mapBundle);
            networkManager.download(downloadUrl, "", true, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void handleSuccess(NetworkResponse response) {
                    try {
                        String jsonString = new String(response.getData(), "UTF-8");
                        JSONList jsonList = jsonParser.parseArray(jsonString);
                        // The file is saved before conversion, so if conversion fails the new data
                        // is cached even though the caller receives an error.
                        fileManager.saveMapBundleItemsJSONFile(mapBundle, false, jsonList);
                        List<MapBundleItem> bundleItems = converter.convert(jsonList);
                        callback.handleSuccess(bundleItems);
                    } catch (Exception ex) {
                        OndagoError error = OndagoErrors.mapOfUnsupportedFormat();
                        callback.handleFailure(error);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError, NetworkResponse response) {
                    callback.handleFailure(ondagoError);
                }

                @Override
                public void handleProgress(long current, long total) {
                    // Do nothing
                }
            });
        }
        else {
            callback.handleSuccess(loadLocalItemsForBundle(mapBundle));
        }
    }

    public List<MapBundleItem> loadLocalItemsForBundle(MapBundle mapBundle) {
        JSONList jsonList = fileManager.loadMapBundleItemsJSONFile(mapBundle);
        return converter.convert(jsonList);
    }

    public MapBundleItem searchLocallyMapBundleItemWithId(MapBundle mapBundle, String itemId) {
        List<MapBundleItem> mapBundleItems = loadLocalItemsForBundle(mapBundle);
        return findItemInList(itemId, mapBundleItems);
    }

    /**
     * Returns null when the id is null, the list is null, or no item's id matches. The first match
     * wins.
     */
    private MapBundleItem findItemInList(String itemId, List<MapBundleItem> mapBundleItems) {
        MapBundleItem targetItem = null;
        if (itemId != null && mapBundleItems != null) {
            for (MapBundleItem currentItem : mapBundleItems) {
                if (itemId.equals(currentItem.getId())) {
                    targetItem = currentItem;
                    break;
                }
            }
        }
        return targetItem;
    }

    public interface MapBundleItemDatasourceCallback {
        void handleSuccess(List<MapBundleItem> mapBundleItems);
        void handleFailure(OndagoError ondagoError);

    }
}
