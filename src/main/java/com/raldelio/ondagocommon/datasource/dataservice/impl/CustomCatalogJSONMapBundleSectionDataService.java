/*
 * Loads map bundle sections by calling a named Firebase function with no parameters and handing
 * its result, cast to a JSON list, to the callback, which must be non-null because it is called
 * without a check.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager.FirebaseManagerFunctionCallback;
import com.raldelio.ondagocommon.datasource.dataservice.MapBundleSectionDataService;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;

public class CustomCatalogJSONMapBundleSectionDataService implements MapBundleSectionDataService {

    private FirebaseManager firebaseManager;

    public CustomCatalogJSONMapBundleSectionDataService(FirebaseManager firebaseManager) {
        this.firebaseManager = firebaseManager;
    }

    @Override
    public void listAllSections(boolean forceUpdate, final MapBundleSectionDataServiceCallback callback) {

        firebaseManager.callFunction("loadLegacyCatalogMapBundleSections", null, new FirebaseManagerFunctionCallback() {

            @Override
            public void handleSuccess(JSON result) {
                // A non-array result makes this cast throw ClassCastException instead of reaching
                // handleFailure.
                callback.handleSuccess((JSONList) result);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }
}
