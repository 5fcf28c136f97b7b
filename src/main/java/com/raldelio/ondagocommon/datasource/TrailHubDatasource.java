/*
 * Fetches a map's activity summary from a remote web service and passes it to a callback.
 * loadActivitySummary reads the map's trail hub info and builds a GET request with its two API
 * keys and a fixed callback name. It sends the request through NetworkManager, and on success
 * decodeSummary turns the UTF-8 body into a summary with the JSON parser and a converter. Network
 * failures and bodies that cannot be decoded are both reported as datasource-specific errors, not
 * as the raw network error.
 */
package com.raldelio.ondagocommon.datasource;

import com.raldelio.ondagocommon.datasource.converter.v110.V110TrailHubActivitySummaryConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.trailhub.MapTrailHubInfo;
import com.raldelio.ondagocommon.model.trailhub.TrailHubActivitySummary;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;

import java.nio.charset.Charset;

public class TrailHubDatasource {

    /**
     * When a callback is given and the map has valid trail hub info, one of these methods is
     * called once per request.
     */
    public interface TrailHubDatasourceCallback {
        void handleActivitySummaryReceived(TrailHubActivitySummary summary);
        void handleFailure(OndagoError error);
    }

    //===== CONSTANTS -- PARAMETERS
    public static final String CALLBACK_PARAM = "Callback";
    /**
     * Query parameter names sent to the service, with values taken from MapTrailHubInfo.
     */
    public static final String ORG_API_ACCESS_KEY_PARAM = "OrgAPIAccessKey";
    public static final String LOCATION_ACTIVITY_API_KEY_PARAM = "LocationActivityAPIKey";
    public static final String ACTIVITY_SUMMARY_URL = "https://www.trailhub.org/webservice/api/getorgcounts";
    /**
     * Sent as the value of the "Callback" parameter on every request.
     */
    public static final String SUMMARY_INFO_CALLBACK = "SummaryInfo";

    //===== FIELDS
    private final NetworkManager networkManager;
    private final JSONParser jsonParser;

    public TrailHubDatasource(NetworkManager networkManager, JSONParser jsonParser) {
        this.networkManager = networkManager;
        this.jsonParser = jsonParser;
    }

    //====================================================================================================================================================
    //===== FETCH DATA
    //====================================================================================================================================================

    public void loadActivitySummary(Map map, final TrailHubDatasourceCallback callback) {

        // The map must not be null. If it has no trail hub info, no request is sent and the
        // callback is never called.
        MapTrailHubInfo trailHub = map.getTrailHubInfo();
        if (trailHub != null) {
            // Invalid info is reported as a missing API key error, and no network call is made.
            if (trailHub.isValid()) {
                NetworkRequest request = prepareNetworkRequestForActivitySummary(trailHub);
                networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleSuccess(NetworkResponse response) {
                        // Decoding runs before the callback check, so the response is parsed even
                        // when no callback is given.
                        TrailHubActivitySummary summary = decodeSummary(response);
                        if (callback == null) {
                            return;
                        }
                        if (summary != null) {
                            callback.handleActivitySummaryReceived(summary);
                        } else {
                            // A null summary covers a missing body, a body the parser could not
                            // read as an object, or null from the converter.
                            callback.handleFailure(OndagoErrors.trailHubReceivedEmptyOrInvalidResult());
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error, NetworkResponse response) {
                        if (callback != null) {
                            // The network error and the response are dropped, and one generic load
                            // error is reported in their place.
                            callback.handleFailure(OndagoErrors.trailHubUnableToLoadActivitySummary());
                        }
                    }

                    // Progress updates are ignored.
                    @Override
                    public void handleProgress(long current, long total) {

                    }
                });
            } else if (callback != null){
                callback.handleFailure(OndagoErrors.trailHubMissingAPIKey());
            }
        }
    }

    private NetworkRequest prepareNetworkRequestForActivitySummary(MapTrailHubInfo trailHub) {
        return NetworkRequest.create(ACTIVITY_SUMMARY_URL)
                .withMethod(NetworkRequest.Method.GET)
                .withParameter(ORG_API_ACCESS_KEY_PARAM, trailHub.getOrgAPIAccessKey())
                .withParameter(LOCATION_ACTIVITY_API_KEY_PARAM, trailHub.getActivitySummaryAPIKey())
                .withParameter(CALLBACK_PARAM, SUMMARY_INFO_CALLBACK);
    }

    /**
     * Returns null unless the response has a body that parses to a JSON object. A new converter is
     * created on each call.
     */
    private TrailHubActivitySummary decodeSummary(NetworkResponse response) {

        TrailHubActivitySummary activitySummary = null;

        if (response != null && response.getData() != null) {
            // The bytes are decoded as UTF-8 in every case.
            String data = new String(response.getData(), Charset.forName("UTF-8"));
            JSONMap jsonData = jsonParser.parseObject(data);
            if (jsonData != null) {
                activitySummary = (new V110TrailHubActivitySummaryConverter()).convert(jsonData);
            }
        }

        return activitySummary;
    }

}
