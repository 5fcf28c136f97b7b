/*
 * Deprecated banner data service: the constructor keeps none of the network manager, URL locator
 * or JSON parser it is given, and getBanners returns without reading any argument or calling the
 * callback.
 */
package com.raldelio.ondagocommon.datasource.dataservice.impl;

import com.raldelio.ondagocommon.datasource.dataservice.BannersDataService;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.UrlLocator;

@Deprecated
public class AmazonJSONFileBannersDataService implements BannersDataService {

    public AmazonJSONFileBannersDataService(NetworkManager networkManager, UrlLocator urlLocator, JSONParser jsonParser) {
    }

    @Override
    public void getBanners(float version, String locale, String[] bundleIdFiltering, int maxNumberOfBanners, boolean forceUpdate, BannersDataServiceCallback callback) {

    }

}
