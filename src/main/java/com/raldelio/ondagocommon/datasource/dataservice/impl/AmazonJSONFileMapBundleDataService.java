/*
 * Loads the map bundle catalog as a JSON array through the asset manager and hands it to a
 * callback, and can also narrow that list to chosen bundle identifiers. listAllBundles measures
 * network quality, then loads the list URL with flags derived from that quality and forceUpdate,
 * decodes the bytes as UTF-8 and parses them; listBundlesWithIds reuses listAllBundles and filters
 * its result. Each callback call is guarded against a null callback.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.asset.AssetManager.Asset;
import com.raldelio.ondagocommon.asset.AssetManager.AssetLoadedCallback;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.UrlLocator;

import java.nio.charset.Charset;
import java.util.List;

import static com.raldelio.ondagocommon.network.NetworkManager.NetworkConnectionQuality.GOOD;

public class AmazonJSONFileMapBundleDataService implements MapBundleDataService {

    private final NetworkManager networkManager;

    private final AssetManager assetManager;

    private final UrlLocator urlLocator;

    private final JSONParser jsonParser;

    public AmazonJSONFileMapBundleDataService(NetworkManager networkManager, AssetManager assetManager, UrlLocator urlLocator, JSONParser jsonParser) {
        this.networkManager = networkManager;
        this.assetManager = assetManager;
        this.urlLocator = urlLocator;
        this.jsonParser = jsonParser;
    }

    @Override
    public void listAllBundles(boolean forceUpdate, MapBundleDataServiceCallback callback) {

        // Quality is checked first because it sets the load flags; if the check fails, its error
        // is passed on and no asset is requested.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {

                String url = urlLocator.mapBundlesListUrl();

                // The third and fourth flags are true only when forceUpdate is set and quality is
                // GOOD, and the fifth is true whenever quality is not GOOD; for example
                // forceUpdate true on a non-GOOD connection gives false, false, true, so
                // forceUpdate changes nothing here unless quality is GOOD.
                assetManager.loadAsset(url, true, forceUpdate && GOOD.equals(quality), forceUpdate && GOOD.equals(quality), !GOOD.equals(quality), true, new AssetLoadedCallback() {

                    @Override
                    public void handleSuccess(Asset asset) {

                        // A null asset is reported as success with an empty list, the same result
                        // an empty catalog gives.
                        if (asset != null) {
                            // Malformed UTF-8 sequences become replacement characters rather than
                            // raising an error.
                            String json = new String(asset.getBytes(), Charset.forName("UTF-8"));
                            JSONList map = jsonParser.parseArray(json);
                            if (callback != null) {
                                callback.handleSuccess(map);
                            }
                        } else {
                            if (callback != null) {
                                callback.handleSuccess(new SimpleJSONList());
                            }
                        }

                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                        if (callback != null) {
                            callback.handleFailure(error);
                        }
                    }
                });

            }

            @Override
            public void handleFailure(OndagoError error) {

                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    @Override
    public void listBundlesWithIds(final List<String> bundlesIds, final MapBundleDataServiceCallback callback) {

        // Always passes forceUpdate false, so filtering never forces a refresh; progress and
        // failures pass straight through.
        listAllBundles(false, new MapBundleDataServiceCallback() {

            @Override
            public void handleProgress(long done, long total) {
                if (callback != null) {
                    callback.handleProgress(done, total);
                }
            }

            @Override
            public void handleSuccess(JSONList result) {

                JSONList filteredBundles = new SimpleJSONList();

                // Keeps catalog order, not the order of bundlesIds; an id listed twice still
                // yields one entry, and ids absent from the catalog produce nothing. bundlesIds
                // must be non-null because contains is called on it for each bundle.
                for (int i = 0; i < result.size(); i++) {
                    JSONMap bundle = result.getMap(i);
                    if (bundlesIds.contains(bundle.getString("uniqueIdentifier"))) {
                        filteredBundles.add(bundle);
                    }
                }
                if (callback != null) {
                    callback.handleSuccess(filteredBundles);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }
}
