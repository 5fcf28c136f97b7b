package com.zaltavik.shared.service

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.screen.converter.DataStreamAnswerConverter
import com.zaltavik.shared.screen.definition.DataStreamResponse
import com.zaltavik.shared.system.Engine
import java.util.Locale

/**
 * Stateless helpers that fetch screen pages and DataStream answers as JSON through the engine's
 * AssetManager.
 */
object ScreenService {
    private const val MESSAGE_FOR_DATASTREAM_LOAD_ERROR = "An error occurred while fetching for the server. Some data could not be loaded."
    private const val MESSAGE_FOR_PAGE_LOAD_ERROR = "Unable to resolve url for loading the page."

    /**
     * Returns a Promise which resolves a json for a page belonging to a customScreen.
     * The tokens of the url are resolved before the page is fetched.
     * @param url the url of the page, which may contain tokens
     * @param forceReload force the reload of the page
     * @return a promise for a JSONMap object that can then be parsed into a customScreen
     */
    fun loadPageForCustomScreen(url: String, forceReload: Boolean): Promise<JSONMap?> {
        return Promise { callback ->
            url?.let {
                // Tokens are resolved before fetching; a null result rejects with
                // "page_unresolved_url", while fetch errors are passed on unchanged.
                val resolvedURL = Engine.instance().tokenResolverImpl.resolveTextTokens(null, it, true)
                if (resolvedURL != null) {
                    fetchJSONResponseFromServer(resolvedURL, NetworkRequest.Method.GET, null, forceReload)
                            .then { loadedPageData ->
                                callback.resolve(loadedPageData)
                            }
                            .error { error ->
                                callback.reject(error)
                            }
                } else {
                    callback.reject(OndagoError("page_unresolved_url", MESSAGE_FOR_PAGE_LOAD_ERROR))
                }
            }
        }
    }

    /**
     * Loads a page for a customScreen
     * @param url the url of the page to fetch
     * @return a promise resolving to the json for the customScreen
     */
    fun loadCustomScreen(url: String, forceReload: Boolean): Promise<JSONMap?> {
        // The url is used as given, with no token resolution.
        return Promise { callback ->
            fetchJSONResponseFromServer(url, NetworkRequest.Method.GET, null, forceReload)
                    .then { loadedPageData ->
                        callback.resolve(loadedPageData)
                    }
                    .error { error ->
                        callback.reject(error)
                    }
        }
    }

    /**
     * Loads the elements of the given DataStreams from the webservice.
     * @param searchKeywords the search keywords involved with the request (set on the DataStreamResponse model)
     */
    fun <T> loadElementsForDataStream(url: String, method: NetworkRequest.Method, searchKeywords: String?, parameters: HashMap<String, String>?, forceReload: Boolean): Promise<DataStreamResponse<T>> {
        return Promise { callback ->
            fetchJSONResponseFromServer(url, method, parameters, forceReload)
                    .then { loadedDataJson ->
                        loadedDataJson?.let {
                            // Any converter result that is not a DataStreamResponse rejects the
                            // promise, as does a null JSON body.
                            val dataStreamResponse = DataStreamAnswerConverter().convert(it)
                            if (dataStreamResponse != null) { //successfully parsed answer
                                // The search keywords are attached after parsing so callers get
                                // them back with the elements.
                                dataStreamResponse.searchKeys = searchKeywords //may be NULL
                                callback.resolve(dataStreamResponse as DataStreamResponse<T>)
                            } else {
                                callback.reject(OndagoError("screen_empty_json_response", MESSAGE_FOR_DATASTREAM_LOAD_ERROR))
                            }
                        } ?: run { callback.reject(OndagoError("screen_empty_json_response", MESSAGE_FOR_DATASTREAM_LOAD_ERROR)) }


                    }
                    .error {
                        // Every failure reports the same "screen_empty_json_response" error, so
                        // the underlying network error is not seen by callers.
                        callback.reject(OndagoError("screen_empty_json_response", MESSAGE_FOR_DATASTREAM_LOAD_ERROR))
                    }
        }
    }

    /**
     * Returns a JSONMap from a remote url through the AssetManager
     * @return a promise for the JSONMap associated with that url.
     */
    private fun fetchJSONResponseFromServer(url: String, method: NetworkRequest.Method, parameters: HashMap<String, String>?, forceReload: Boolean): Promise<JSONMap?> {
        return Promise { callback ->
            val request = createNetworkRequest(url, method, parameters, forceReload)
            Engine.instance().assetManager.loadAsset(request, true, false, true, 2000, object : AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: AssetManager.Asset?) {
                    // A missing asset resolves with null rather than rejecting; callers must
                    // handle a null map.
                    callback.resolve(asset?.asJSONMap)
                }

                override fun handleFailure(error: OndagoError) {
                    callback.reject(error)
                }
            })
        }
    }

    private fun createNetworkRequest(url: String, method: NetworkRequest.Method, parameters: HashMap<String, String>?, forceReload: Boolean): NetworkRequest {
        // The dev or prod key is picked from the current environment and sent as the "apiKey"
        // header.
        val apiKey = if (Engine.instance().environment.isDev) Engine.instance().applicationConfiguration.optimusDevAPIKey else Engine.instance().applicationConfiguration.optimusProdAPIKey
        var id = StringBuilder()
        // User latitude and longitude are left out so the request ID stays the same as the user
        // moves. Example: "a?x=1&userLatitude=45&b=2" gives the ID "a?x=1b=2".
        for (urlParameter in url.split("&")) {
            if (!urlParameter.lowercase(Locale.ROOT).startsWith("userlatitude")
                    && !urlParameter.lowercase(Locale.ROOT).startsWith("userlongitude")) { //user latitude and longitude are left out of the ID
                id.append(urlParameter)
            }
        }
        if (parameters != null) { //add all parameters to the ID
            val keys: List<String> = ArrayList(parameters.keys).sorted()
            // Example: {b=2, a=1} always appends "a=1b=2".
            for (key in keys) { //the keys are sorted so the ID does not depend on the map order
                if (!key.lowercase(Locale.ROOT).equals("userlatitude") && !key.lowercase(Locale.ROOT).equals("userlongitude")) { //user latitude and longitude are left out of the ID
                    id.append(key).append("=").append(parameters.get(key))
                }
            }
        }
        val request: NetworkRequest = NetworkRequest.create(url).withId(id.toString()).withHeader("apiKey", apiKey).withMethod(method).withParameters(
                parameters
        )
        // Only the cache policy changes; the request ID stays the same with or without a forced
        // reload.
        if (forceReload) request.cachePolicy = NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE
        return request
    }
}
