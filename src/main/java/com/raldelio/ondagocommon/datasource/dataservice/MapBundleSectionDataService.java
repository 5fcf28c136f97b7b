/*
 * Declares an asynchronous listing of map bundle sections whose callback receives either the
 * sections as a JSONList or an OndagoError.
 */
package com.raldelio.ondagocommon.datasource.dataservice;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;

public interface MapBundleSectionDataService {
    interface MapBundleSectionDataServiceCallback {

        void handleSuccess(JSONList items);

        void handleFailure(OndagoError ondagoError);
    }

    void listAllSections(boolean ignoreVersion, MapBundleSectionDataServiceCallback mapBundleSectionDataServiceCallback);
}
