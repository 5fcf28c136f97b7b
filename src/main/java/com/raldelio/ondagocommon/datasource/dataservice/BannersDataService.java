/*
 * Declares a deprecated asynchronous banner lookup taking width in dp, region, screen names,
 * preview level and a defaults flag, answering through the callback with a JSONList or an
 * OndagoError.
 */
package com.raldelio.ondagocommon.datasource.dataservice;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;

@Deprecated
public interface BannersDataService {

    @Deprecated
    interface BannersDataServiceCallback {

        void handleSuccess(JSONList banners);

        void handleFailure(OndagoError ondagoError);
    }

    void getBanners(float availableWidthInDp, String regionId, String[] screenNames, int previewLevel, boolean returnDefaults, BannersDataServiceCallback callback);
}
