/*
 * Loads the category list in two asynchronous steps. It first asks the remote config manager for
 * the external file URLs, then loads the categories file from the URL it receives and converts
 * that JSON array with the V2 converter. Failures from either step go straight to the caller's
 * callback. A null callback is tolerated: the loading still runs but its result is dropped.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.config.RemoteConfigManager;
import com.raldelio.ondagocommon.config.data.ExternalFileUrlsRemoteData;
import com.raldelio.ondagocommon.datasource.converter.V2.V2CategoryConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Category;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CategoryDatasource {

    private final AssetManager assetManager;
    private final RemoteConfigManager remoteConfigManager;
    private final JSONParser jsonParser;
    private final V2CategoryConverter categoryConverter;

    public CategoryDatasource(AssetManager assetManager, RemoteConfigManager remoteConfigManager, JSONParser jsonParser) {
        this.assetManager = assetManager;
        this.remoteConfigManager = remoteConfigManager;
        this.jsonParser = jsonParser;
        this.categoryConverter = new V2CategoryConverter();
    }

    public void loadCategories(CategoryLoadedCallback callback) {

        remoteConfigManager.getExternalFileUrls(new RemoteConfigManager.RemoteConfigCallback<ExternalFileUrlsRemoteData>() {
            @Override
            public void handleSuccess(ExternalFileUrlsRemoteData remoteData) {
                // The asset load can start only once this URL arrives, which is why it is nested
                // inside the config callback.
                String categoryURL = remoteData.getCategoriesFileUrl();

                assetManager.loadAsset(categoryURL, true, false, false, false, false, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        if (callback != null) {
                            if (asset != null) {
                                // The bytes are decoded explicitly as UTF-8, so the result does
                                // not depend on the platform default charset.
                                String jsonString = new String(asset.getBytes(), Charset.forName("UTF-8"));

                                JSONList jsonArray = jsonParser.parseArray(jsonString);

                                List<Category> categories = categoryConverter.convert(jsonArray);
                                callback.handleSuccess(categories);
                            } else {
                                // A null asset is treated as having no categories and is reported
                                // as success with an empty list, not as a failure.
                                callback.handleSuccess(new ArrayList<Category>());
                            }
                        } ;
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
                // Config failures reach the same handler as asset load failures, so the caller
                // receives only the error object to tell them apart.
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });


    }

    public interface CategoryLoadedCallback {
        void handleFailure(OndagoError error);
        void handleSuccess(List<Category> categories);
    }
}
