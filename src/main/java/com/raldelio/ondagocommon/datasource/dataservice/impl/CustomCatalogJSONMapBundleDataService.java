/*
 * Loads map bundles by calling a named Firebase function with no parameters and casting its JSON
 * result to a list, and filters that list by bundle identifier on request. Callbacks are called
 * without a null check, so callers must always pass one.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager.FirebaseManagerFunctionCallback;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;

import java.util.List;

public class CustomCatalogJSONMapBundleDataService implements MapBundleDataService {

    private FirebaseManager firebaseManager;

    public CustomCatalogJSONMapBundleDataService(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
    }

    @Override
    public void listAllBundles(boolean forceUpdate, final MapBundleDataServiceCallback callback) {

        // The result is cast to JSONList, so the function must return a JSON array; any other JSON
        // type throws ClassCastException inside the success handler.
        firebaseManager.callFunction("loadLegacyCatalogMapBundles", null, new FirebaseManagerFunctionCallback() {

            @Override
            public void handleSuccess(JSON result) {
                callback.handleSuccess((JSONList) result);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void listBundlesWithIds(final List<String> bundlesIds, final MapBundleDataServiceCallback callback) {

        // Reuses listAllBundles and keeps only bundles whose uniqueIdentifier appears in
        // bundlesIds, in catalog order; ids not found are absent, and duplicate ids yield one
        // entry.
        listAllBundles(false, new MapBundleDataServiceCallback() {

            @Override
            public void handleProgress(long done, long total) {
                callback.handleProgress(done, total);
            }

            @Override
            public void handleSuccess(JSONList result) {

                JSONList filteredBundles = new SimpleJSONList();

                // bundlesIds must be non-null, since contains is called on it once per bundle; an
                // empty catalog gives an empty filtered list.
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
