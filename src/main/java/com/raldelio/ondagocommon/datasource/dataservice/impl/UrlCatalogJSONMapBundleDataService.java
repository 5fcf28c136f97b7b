/*
 * Downloads the map bundle catalog over HTTP from a URL held in the application configuration,
 * parses the body as a JSON array and reports it through a callback, and can also filter it by
 * bundle identifier. Each request is a GET carrying the configured API key in an apiKey header,
 * and forceUpdate chooses between bypassing and using the local cache. Callbacks are invoked
 * without null checks.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkManagerCallback;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;

import java.nio.charset.Charset;
import java.util.List;

import static com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE;
import static com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.USE_CACHE_NORMALLY;
import static com.raldelio.ondagocommon.network.NetworkRequest.Method.GET;

public class UrlCatalogJSONMapBundleDataService implements MapBundleDataService {

    private final NetworkManager networkManager;

    private final JSONParser jsonParser;

    private final ApplicationConfiguration appConfig;

    public UrlCatalogJSONMapBundleDataService(NetworkManager networkManager, JSONParser jsonParser, ApplicationConfiguration appConfig) {
        this.networkManager = networkManager;
        this.jsonParser = jsonParser;
        this.appConfig = appConfig;
    }

    @Override
    public void listAllBundles(boolean forceUpdate, final MapBundleDataServiceCallback callback) {

        String url = appConfig.getLegacyCatalogBundlesUrl();
        String apiKey = appConfig.getOndagoAPIKey();

        // forceUpdate true gives RELOAD_IGNORING_LOCAL_CACHE and false gives USE_CACHE_NORMALLY;
        // URL and key are read from configuration on every call, so changes there apply to the
        // next request.
        NetworkRequest networkRequest = NetworkRequest.create(url)
                .withMethod(GET)
                .withHeader("apiKey", apiKey)
                .withCachePolicy(forceUpdate ? RELOAD_IGNORING_LOCAL_CACHE : USE_CACHE_NORMALLY);

        networkManager.send(networkRequest, new NetworkManagerCallback() {

            @Override
            public void handleSuccess(NetworkResponse result) {
                // The whole response body is decoded as UTF-8 and must hold a top-level JSON array
                // for parseArray.
                String json = new String(result.getData(), Charset.forName("UTF-8"));
                JSONList map = jsonParser.parseArray(json);
                callback.handleSuccess(map);
            }

            @Override
            public void handleProgress(long done, long total) {
                callback.handleProgress(done, total);
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse result) {
                // Only the error is forwarded; the NetworkResponse that came with the failure is
                // dropped.
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void listBundlesWithIds(final List<String> bundlesIds, final MapBundleDataServiceCallback callback) {

        // Filtering always uses the normal cache policy, so the list may be served from cache;
        // download progress is forwarded unchanged.
        listAllBundles(false, new MapBundleDataServiceCallback() {

            @Override
            public void handleProgress(long done, long total) {
                callback.handleProgress(done, total);
            }

            @Override
            public void handleSuccess(JSONList result) {

                JSONList filteredBundles = new SimpleJSONList();

                // The result keeps the catalog's order; bundlesIds must be non-null, and ids not
                // present produce no entry.
                for (int i = 0; i < result.size(); i++) {
                    JSONMap bundle = result.getMap(i);
                    if (bundlesIds.contains(bundle.getString("uniqueIdentifier"))) {
                        filteredBundles.add(bundle);
                    }
                }
                callback.handleSuccess(filteredBundles);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }
}
