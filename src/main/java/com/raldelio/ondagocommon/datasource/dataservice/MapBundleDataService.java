/*
 * Declares asynchronous map-bundle listing, either all bundles or a given list of ids, with
 * results, errors and current/total progress counts delivered through one shared callback type.
 */
package com.raldelio.ondagocommon.datasource.dataservice;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;

import java.util.List;

public interface MapBundleDataService {

    interface MapBundleDataServiceCallback {

        void handleSuccess(JSONList items);

        void handleFailure(OndagoError ondagoError);

        void handleProgress(long current, long total);

    }

    void listAllBundles(boolean loadAll, MapBundleDataServiceCallback mapBundleDataServiceCallback);

    void listBundlesWithIds(List<String> trackedBundles, MapBundleDataServiceCallback callback);

}
