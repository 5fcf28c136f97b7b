/*
 * Invokes remote functions on the Parse REST endpoint. A ParseRequest naming a function and its
 * string parameters becomes a POST to BASE_URL plus that name, carrying the application and REST
 * key headers. It is sent through NetworkManager, and the response body is decoded as UTF-8 JSON
 * for the callback. A failure with status 400 or above whose JSON body has code 155 is not
 * reported; instead the same request is sent again after five seconds by calling call anew. Every
 * other failure passes the OndagoError straight to the callback.
 */
package com.raldelio.ondagocommon.datasource.dataservice;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.utils.TimeoutTrigger;
import com.raldelio.tundra.utils.ObjectUtils;

import java.nio.charset.Charset;
import java.util.HashMap;

@Deprecated
public class ParseDataService {
    /**
     * Sent on every request by addDefaultHeaders, under the application-id header and the REST-key
     * header respectively.
     */
    static final String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    static final String REST_API_KEY = "YOUR_PARSE_REST_API_KEY";
    /**
     * The function name is appended with no separator added, so the name alone forms the last path
     * segment.
     */
    static final String BASE_URL = "https://api.parse.com/1/functions/";
    static final String CONTENT_TYPE = "application/json";

    static final String HEADER_APPLICATION_ID = "X-Parse-Application-Id";
    static final String HEADER_REST_API_KEY = "X-Parse-REST-API-Key";
    static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Value of the code field in a failure body that makes call schedule a retry instead of
     * reporting the failure.
     */
    private static final int PARSE_REQUEST_LIMIT_EXCEEDED_CODE = 155;



    private final NetworkManager networkManager;
    private final JSONParser jsonParser;
    /**
     * Used only to schedule the five-second retry timer.
     */
    private final AsyncManager asyncManager;

    public ParseDataService(
        NetworkManager networkManager,
        JSONParser jsonParser,
        AsyncManager asyncManager
    ) {
        this.networkManager = networkManager;
        this.jsonParser = jsonParser;
        this.asyncManager = asyncManager;
    }

    /**
     * Asynchronous. Each retry is a fresh call with the same request and callback, so a request
     * that keeps being rate limited can be re-sent any number of times before the callback hears
     * anything.
     */
    public void call(
        final ParseRequest request,
        final ParseDataServiceCallback callback
    ) {
        NetworkRequest networkRequest = transformParseRequestToNetworkRequest(request);
        networkManager.send(networkRequest, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {
                // The parser's result goes to the callback unchecked, so success is reported
                // whatever the body contains.
                String jsonString = new String(response.getData(), Charset.forName("UTF-8"));
                JSONMap jsonObject = jsonParser.parseObject(jsonString);
                callback.handleSuccess(jsonObject);
            }

            @Override
            public void handleFailure(OndagoError ondagoError, NetworkResponse failureNetworkResponse) {
                // Only responses with status 400 or above are inspected for a Parse error code;
                // any lower status goes straight to failure.
                if (failureNetworkResponse.getStatusCode() >= 400) {
                    String jsonString = new String(failureNetworkResponse.getData(), Charset.forName("UTF-8"));
                    JSONMap jsonObject = jsonParser.parseObject(jsonString);
                    // The null check covers a null result from the parser, so such a body is
                    // reported as a plain failure.
                    Number code = jsonObject == null ? null : jsonObject.getNumber("code");
                    if (code != null && code.equals(PARSE_REQUEST_LIMIT_EXCEEDED_CODE)) {
                        // Rate limited: retry the same request after a delay
                        new TimeoutTrigger(asyncManager).start(5000L, new TimeoutTrigger.TimeoutTriggerCallback() {
                            @Override
                            public boolean isTriggerStillValid() {
                                // Returning true means the scheduled retry is never cancelled,
                                // even if the caller no longer needs the result.
                                return true;
                            }

                            @Override
                            public void handleTimedOut() {
                                // Rebuilds the network request from the original ParseRequest. A
                                // service that keeps answering with code 155 is therefore
                                // contacted again every 5000 ms, with no retry limit.
                                ParseDataService.this.call(request, callback);
                            }
                        });
                    } else {
                        callback.handleFailure(ondagoError);
                    }
                } else {
                    callback.handleFailure(ondagoError);
                }
            }

            // Progress is ignored; callers of this service hear only success or failure.
            @Override
            public void handleProgress(long current, long total) {

            }
        });
    }

    /**
     * Every request is a POST that bypasses the local cache. Parameters are added one at a time in
     * HashMap iteration order, which is unspecified.
     */
    private NetworkRequest transformParseRequestToNetworkRequest(ParseRequest parseRequest) {
        NetworkRequest networkRequest = NetworkRequest.create(BASE_URL + parseRequest.getApiName());
        networkRequest.setMethod(NetworkRequest.Method.POST);
        networkRequest.setCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
        addDefaultHeaders(networkRequest);
        HashMap<String, String> requestParams = parseRequest.getParams();
        for ( String key : requestParams.keySet() ) {
            networkRequest.withParameter(key, requestParams.get( key ));
        }
        return networkRequest;
    }

    private void addDefaultHeaders(NetworkRequest networkRequest) {
        networkRequest
            .withHeader(HEADER_APPLICATION_ID, APPLICATION_ID)
            .withHeader(HEADER_REST_API_KEY, REST_API_KEY)
            .withHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE);
    }

    /**
     * Mutable description of one function call. addParam returns this for chaining, and adding a
     * key that is already present overwrites its earlier value.
     */
    public static class ParseRequest {
        private String apiName;
        private HashMap<String, String> params;

        public ParseRequest(String apiName) {
            this.apiName = apiName;
            this.params = new HashMap<>();
        }

        public String getApiName() {
            return apiName;
        }

        public void setApiName(String apiName) {
            this.apiName = apiName;
        }

        public ParseRequest addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Returns the live map, so a caller's changes alter this request and its equality.
         */
        public HashMap<String, String> getParams() {
            return params;
        }

        /**
         * Two requests are equal when both the name and the parameter map match under
         * ObjectUtils.areValuesEqual. Any other object, null included, falls back to identity
         * comparison, which is false here.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ParseRequest) {
                ParseRequest parseRequest = (ParseRequest) o;
                return ObjectUtils.areValuesEqual(this.apiName, parseRequest.getApiName()) && ObjectUtils.areValuesEqual(this.params, parseRequest.getParams());
            } else {
                return super.equals(o);
            }
        }
    }

    /**
     * Receives the parsed body on success or the network layer's error on failure; neither method
     * is called while a rate-limit retry is pending.
     */
    public interface ParseDataServiceCallback {
        void handleSuccess(JSONMap jsonObject);
        void handleFailure(OndagoError ondagoError);
    }
}
