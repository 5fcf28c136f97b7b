/*
 * Downloads the list of map bundle sections over HTTP from a URL in the application configuration,
 * parses the body as a JSON array and passes it to a callback that must be non-null. Requests are
 * GETs with the configured API key in an apiKey header, and forceUpdate switches the cache policy.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleSectionDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkManager.NetworkManagerCallback;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;

import java.nio.charset.Charset;

import static com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE;
import static com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.USE_CACHE_NORMALLY;
import static com.raldelio.ondagocommon.network.NetworkRequest.Method.GET;

public class UrlCatalogJSONMapBundleSectionDataService implements MapBundleSectionDataService {

    private final NetworkManager networkManager;

    private final JSONParser jsonParser;

    private final ApplicationConfiguration appConfig;

    public UrlCatalogJSONMapBundleSectionDataService(NetworkManager networkManager, JSONParser jsonParser, ApplicationConfiguration appConfig) {
        this.networkManager = networkManager;
        this.jsonParser = jsonParser;
        this.appConfig = appConfig;
    }

    @Override
    public void listAllSections(boolean forceUpdate, final MapBundleSectionDataServiceCallback callback) {

        String url = appConfig.getLegacyCatalogSectionsUrl();
        String apiKey = appConfig.getOndagoAPIKey();

        // With forceUpdate true the request reloads while ignoring the local cache; otherwise the
        // cache is used normally.
        NetworkRequest networkRequest = NetworkRequest.create(url)
                .withMethod(GET)
                .withHeader("apiKey", apiKey)
                .withCachePolicy(forceUpdate ? RELOAD_IGNORING_LOCAL_CACHE : USE_CACHE_NORMALLY);

        networkManager.send(networkRequest, new NetworkManagerCallback() {

            @Override
            public void handleSuccess(NetworkResponse result) {
                // The body is decoded as UTF-8, and parseArray expects a top-level JSON array.
                String json = new String(result.getData(), Charset.forName("UTF-8"));
                JSONList map = jsonParser.parseArray(json);
                callback.handleSuccess(map);
            }

            // Download progress is not passed to the caller, who sees only success or failure.
            @Override
            public void handleProgress(long done, long total) {

            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse result) {
                // The error is forwarded alone; the NetworkResponse that came with it is not
                // passed on.
                callback.handleFailure(error);
            }
        });
    }
}
