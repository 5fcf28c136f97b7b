/*
 * Loads the list of map bundle sections as a JSON array through the asset manager and passes it to
 * a callback. listAllSections measures network quality, then loads the sections list URL with
 * flags derived from that quality and forceUpdate, decodes the bytes as UTF-8 and parses them as
 * an array. Each callback call is guarded against a null callback.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.asset.AssetManager.Asset;
import com.raldelio.ondagocommon.asset.AssetManager.AssetLoadedCallback;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleSectionDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkConnectionQuality;
import com.raldelio.ondagocommon.network.UrlLocator;

import java.nio.charset.Charset;

public class AmazonJSONFileMapBundleSectionDataService implements MapBundleSectionDataService {

    private final NetworkManager networkManager;

    private final AssetManager assetManager;

    private final UrlLocator urlLocator;

    private final JSONParser jsonParser;

    public AmazonJSONFileMapBundleSectionDataService(NetworkManager networkManager, AssetManager assetManager, UrlLocator urlLocator, JSONParser jsonParser) {
        this.networkManager = networkManager;
        this.assetManager = assetManager;
        this.urlLocator = urlLocator;
        this.jsonParser = jsonParser;
    }

    @Override
    public void listAllSections(boolean forceUpdate, MapBundleSectionDataServiceCallback callback) {

        // The quality check runs before any load; if it fails, its error is forwarded and nothing
        // is loaded.
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {

            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {

                String url = urlLocator.sectionsListUrl();

                // With quality GOOD and forceUpdate true the third and fourth flags are true and
                // the fifth false; with any other quality the third and fourth are false and the
                // fifth true, whatever forceUpdate is.
                assetManager.loadAsset(url, true, forceUpdate && NetworkConnectionQuality.GOOD.equals(quality), forceUpdate && NetworkConnectionQuality.GOOD.equals(quality), !NetworkConnectionQuality.GOOD.equals(quality), true, new AssetLoadedCallback() {

                    @Override
                    public void handleSuccess(Asset asset) {

                        // A null asset is reported as a successful empty list, not as a failure.
                        if (asset != null) {
                            String json = new String(asset.getBytes(), Charset.forName("UTF-8"));
                            // The parsed list goes to the caller as is, with no filtering.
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
}
