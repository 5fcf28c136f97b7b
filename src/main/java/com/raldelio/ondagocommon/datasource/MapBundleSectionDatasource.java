/*
 * Loads the map bundle sections either from a cached JSON file or from the section data service. A
 * network fetch is tried only when the local file is not required and the cache is either expired
 * or being force-refreshed. It also needs a GOOD connection, unless the cache is empty. Fetched
 * sections are saved to the file before they are returned, so later local reads see them.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.datasource.converter.MapBundleSectionConverter;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleSectionDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.MapBundleSection;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.List;

public class MapBundleSectionDatasource {

    private final FileManager fileManager;
    private final MapBundleSectionDataService dataService;
    private final NetworkManager networkManager;
    private final MapBundleSectionConverter converter;

    public MapBundleSectionDatasource(FileManager fileManager, MapBundleSectionDataService dataService, NetworkManager networkManager) {
        this.fileManager = fileManager;
        this.dataService = dataService;
        this.networkManager = networkManager;
        this.converter = new MapBundleSectionConverter();
    }

    public void loadAllSections(final boolean forceRefreshFromNetwork, boolean includeLocalFile, final MapBundleSectionDatasourceCallback callback) {
        // `&&` binds first, so this reads as includeLocalFile || (not forced && not expired). For
        // example, includeLocalFile=false, forced=false and an expired file go to the network
        // path.
        if (includeLocalFile || !forceRefreshFromNetwork && !fileManager.isMapBundleSectionsFileExpired()) {
            loadSectionsStoredLocally(callback);
        }
        else {
            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                @Override
                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                    // On anything but a GOOD connection the cached file is used, even when a
                    // refresh was forced, as long as it holds sections: without them (a first
                    // start) they are loaded all the same. A failed quality check is reported
                    // without that fallback.
                    if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality) || fileManager.loadMapBundleSectionsJSONFile().size() == 0) {
                        // The force flag is passed on to the data service.
                        dataService.listAllSections(forceRefreshFromNetwork, new MapBundleSectionDataService.MapBundleSectionDataServiceCallback() {
                            @Override
                            public void handleSuccess(JSONList jsonList) {
                                List<MapBundleSection> mapSections = converter.convert(jsonList);
                                fileManager.saveMapBundleSectionsJSONFile(jsonList);
                                callback.handleSuccess(mapSections);
                            }

                            @Override
                            public void handleFailure(OndagoError ondagoError) {
                                callback.handleFailure(ondagoError);
                            }
                        });
                    } else {
                        loadSectionsStoredLocally(callback);
                    }
                }

                @Override
                public void handleFailure(OndagoError ondagoError) {
                    callback.handleFailure(ondagoError);
                }
            });
        }
    }

    /**
     * With a null callback nothing is read.
     */
    public void loadSectionsStoredLocally(MapBundleSectionDatasourceCallback callback) {
        if (callback != null) {
            List<MapBundleSection> mapSections = loadSectionsLocalFile();
            callback.handleSuccess(mapSections);
        }
    }

    /**
     * Synchronous read of the cached file, with no expiry check.
     */
    public List<MapBundleSection> loadSectionsLocalFile() {
        JSONList jsonList = fileManager.loadMapBundleSectionsJSONFile();
        return converter.convert(jsonList);
    }

    public interface MapBundleSectionDatasourceCallback {
        void handleSuccess(List<MapBundleSection> mapSections);
        void handleFailure(OndagoError ondagoError);
    }


}
