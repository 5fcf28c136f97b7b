/*
 * Loads a banner group JSON file through the asset manager and converts it into a BannerGroup for
 * the caller's callback. The two public loaders only build a NetworkUrl, one from a given file
 * path and one from organisation and map ids. Both pass it to the private loader, which reads the
 * asset bytes, parses them as a JSON object and converts them with the V110 converter.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.datasource.converter.v110.V110BannerGroupConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.BannerGroup;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.network.UrlLocator;

public class BannerDatasource {

    private final Environment environment;
    private final JSONParser jsonParser;
    private final V110BannerGroupConverter bannerGroupConverter;
    private final AssetManager assetManager;

    public BannerDatasource(Environment environment, AssetManager assetManager, JSONParser jsonParser, UrlLocator urlLocator) {
        this.environment = environment;
        this.jsonParser = jsonParser;
        this.bannerGroupConverter = new V110BannerGroupConverter(environment);
        this.assetManager = assetManager;
    }

    public void loadBanners(String bannerFilePath, boolean bannerFileInMainRepository, BannerDatasourceCallback callback) {
        // Paths that start with the API version placeholder are made relative to the main
        // repository, so "$API_VERSION/banners.json" becomes
        // "$MAIN_REPOSITORY/$API_VERSION/banners.json". Other paths pass through unchanged.
        if (bannerFilePath.startsWith("$API_VERSION")) {
            bannerFilePath = "$MAIN_REPOSITORY/" + bannerFilePath;
        }
        loadBanners(new NetworkUrl(bannerFilePath),callback);
    }

    public void loadMapBanners(String orgId, String mapId, boolean bannerFileInMainRepository, BannerDatasourceCallback callback) {
        // Example: api version "v", org "o1" and map "m2" give
        // "$MAIN_REPOSITORY/v/map_bundles/o1/m2/banners.json".
        String apiVersion = this.environment.apiVersion();
        loadBanners(new NetworkUrl("$MAIN_REPOSITORY/" + apiVersion + "/map_bundles/" + orgId + "/" + mapId + "/banners.json"),callback);
    }

    private void loadBanners(NetworkUrl networkUrl, BannerDatasourceCallback callback) {

        // The callback is used here without a null check, so callers must pass one.
        assetManager.loadAsset(networkUrl, true, false, false, false, true, new AssetManager.AssetLoadedCallback() {
            @Override
            public void handleSuccess(AssetManager.Asset asset) {
                // A missing asset, or one without bytes, is reported as an invalid response
                // instead of being parsed.
                if (asset == null || asset.getBytes() == null) {
                    callback.handleFailure(OndagoErrors.bannerDatasourceInvalidResponse());
                    return;
                }
                // The bytes are decoded with the platform default charset before being parsed as a
                // single JSON object.
                String jsonString = new String(asset.getBytes());

                JSONMap jsonObject = jsonParser.parseObject(jsonString);

                BannerGroup bannerGroup = bannerGroupConverter.convert(jsonObject);

                callback.handleSuccess(bannerGroup);

            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    public interface BannerDatasourceCallback {
        void handleSuccess(BannerGroup bannerGroup);
        void handleFailure(OndagoError ondagoError);
    }
}
