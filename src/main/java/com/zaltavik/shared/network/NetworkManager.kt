/*
 * Wraps a platform NetworkSystem to send requests, measure connection quality with a timed ping,
 * and keep offline copies of responses. The send method picks one path per request.
 * Main-repository requests go to the S3 client of the AWS mobile manager. Cached responses come
 * from the AssetManager when the cache policy allows it. All other requests get auth headers and
 * go to the NetworkSystem, and a failed request can be resent once with the cache ignored. The
 * ping's quality and latency are kept in shared fields and reused for 10000 ms. setup must run
 * before the first send, because the cache, analytics and auth steps read its lateinit fields.
 */
package com.zaltavik.shared.network

import com.zaltavik.models.async.TimeoutTrigger
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.json.JSONParser
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.models.utils.currentTimeMillis
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.amazonaws.AWSMobileManager
import com.zaltavik.shared.amazonaws.AWSS3Client
import com.zaltavik.shared.analytics.AnalyticsManager
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.config.ApplicationConfiguration
import korlibs.io.util.UUID

/**
 * Collaborators that send requests come through the constructor, while AssetManager,
 * AuthenticationManager and AnalyticsManager arrive later through setup.
 */
class NetworkManager(private val networkSystem: NetworkSystem,
                     private val awsMobileManager: AWSMobileManager,
                     private val jsonParser: JSONParser,
                     private val appConfig: ApplicationConfiguration) {

    companion object {
        /**
         * Window in milliseconds during which a ping result is reused: checkNetworkQuality sends a
         * new ping only when more than 10000 ms have passed since the last one was sent.
         */
        private const val NETWORK_CONNECTION_CHECK_DELAY = 10000
        /**
         * Threshold in milliseconds used by the network change listener: a ping answered in under
         * 2000 ms counts as GOOD, and the timeout reports BAD once 2000 ms have passed.
         */
        const val TYPICAL_REQUEST_TIMEOUT_DELAY = 2000
    }

    /**
     * GOOD and BAD come from comparing ping latency with the threshold. NONE means there was no
     * connection or the ping failed. UNKNOWN comes from an expired result in
     * isGoodNetworkConnectionAvailable or from a listener-driven check that failed.
     */
    enum class NetworkConnectionQuality {
        GOOD,
        BAD,
        NONE,
        UNKNOWN
    }

    /**
     * Only setup assigns these, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var assetManager: AssetManager
    private lateinit var authenticationManager: AuthenticationManager
    internal lateinit var analyticsManager: AnalyticsManager

    enum class NetworkConnectionType {
        NO_CONNECTION,
        WIFI,
        CELLULAR,
        UNKNOWN
    }

    /**
     * Time the last ping was sent. A value of 0 makes the next checkNetworkQuality call send a
     * fresh ping, because the current time minus 0 exceeds the 10000 ms window.
     */
    private var lastNetworkConnectionCheckTimestamp = 0L
    /**
     * Starts as NONE, so isAnyNetworkConnectionAvailable reports false until some ping has set
     * GOOD or BAD.
     */
    internal var lastNetworkConnectionQuality = NetworkConnectionQuality.NONE
    /**
     * Stays -1 until finishCheckNetworkConnection records a measured latency. Results reported
     * without a new measurement reuse this value.
     */
    internal var lastNetworkConnectionLatency = -1L
    /**
     * Iterated over a copy during notification, so a callback can add or remove listeners while it
     * is being notified.
     */
    internal val networkQualityCallbacks: MutableList<NetworkQualityCallback> = ArrayList()

    init {
        println("NetworkManager: initializing")
    }

    fun setup(assetManager: AssetManager,
              authenticationManager: AuthenticationManager,
              analyticsManager: AnalyticsManager) {
        this.assetManager = assetManager
        this.authenticationManager = authenticationManager
        this.analyticsManager = analyticsManager
    }

    @Deprecated("Use checkNetworkQuality instead of isAnyNetworkConnectionAvailable.")
    fun isAnyNetworkConnectionAvailable(): Boolean {
        // Sends no ping: it only combines the platform's connectivity flag with the last ping's
        // classification.
        return networkSystem.isNetworkConnectionAvailable() &&
                (NetworkConnectionQuality.GOOD == lastNetworkConnectionQuality
                || NetworkConnectionQuality.BAD == lastNetworkConnectionQuality)
    }

    @Deprecated("Use checkNetworkQuality instead of isGoodNetworkConnectionAvailable.")
    fun isGoodNetworkConnectionAvailable(): Boolean {
        // Once the stored result is older than 10000 ms, the quality becomes UNKNOWN and the
        // timestamp is cleared to 0, which also forces the next checkNetworkQuality call to ping.
        var timestamp = currentTimeMillis()
        if (timestamp - lastNetworkConnectionCheckTimestamp > NETWORK_CONNECTION_CHECK_DELAY) {
            lastNetworkConnectionCheckTimestamp = 0L
            lastNetworkConnectionQuality = NetworkConnectionQuality.UNKNOWN
        }
        // UNKNOWN is accepted like GOOD here, so a connection that has not been checked recently
        // counts as good while the platform reports one.
        val networkConnectionGood = (NetworkConnectionQuality.UNKNOWN == lastNetworkConnectionQuality
                || NetworkConnectionQuality.GOOD == lastNetworkConnectionQuality)
        return networkSystem.isNetworkConnectionAvailable()
                && networkConnectionGood
    }

    fun isTemporaryDownloadFileAvailableLocally(url: String): Boolean {
        return networkSystem.isTemporaryDownloadFileAvailableLocally(url)
    }

    val connectionType: NetworkConnectionType get() {
        return networkSystem.getConnectionType()
    }

    /**
     * Reacts to platform connectivity changes by running a check with the 2000 ms threshold and
     * passing the result to every registered quality listener. A failed check reaches listeners as
     * UNKNOWN through handleSuccess, with the last latency. Listeners therefore only ever see
     * handleSuccess from this path.
     */
    private val networkChangeListener: NetworkSystem.NetworkChangeListener = object : NetworkSystem.NetworkChangeListener {
        override fun handleNetworkChanged() {
            checkNetworkQuality(TYPICAL_REQUEST_TIMEOUT_DELAY, object : NetworkQualityCallback {
                override fun handleSuccess(quality: NetworkConnectionQuality, latency: Long) {
                    for (callback in networkQualityCallbacks.toList()) {
                        callback.handleSuccess(quality, latency)
                    }
                }

                override fun handleFailure(error: OndagoError) {
                    for (callback in networkQualityCallbacks.toList()) {
                        callback.handleSuccess(NetworkConnectionQuality.UNKNOWN, lastNetworkConnectionLatency)
                    }
                }
            })
        }
    }

    /**
     * With no connection, sets NONE and reports it, but only when a callback is given. Within
     * 10000 ms of the last ping, reports the stored quality and latency without a request.
     * Otherwise pings the configured URL, or the fallback, with the cache ignored, and races a
     * TimeoutTrigger set to the threshold against the response.
     */
    fun checkNetworkQuality(goodConnectionTresholdDelay: Int, callback: NetworkQualityCallback?) {
        // The random id goes into the ping URL's query, so each ping has its own URL, and it tags
        // every log line of this check.
        val requestId = UUID.randomUUID().toString()

        if (networkSystem.isNetworkConnectionAvailable()) {
            val timestamp = currentTimeMillis()
            if (timestamp - lastNetworkConnectionCheckTimestamp > NETWORK_CONNECTION_CHECK_DELAY) {
                // The timestamp is stored before the request is sent, so calls made while this
                // ping is in flight report the previously stored quality instead of sending a
                // second ping.
                lastNetworkConnectionCheckTimestamp = timestamp

                val request = NetworkRequest
                        .create((appConfig.networkPingUrl ?: "https://api.backend.example/ping.png") + "?id=" + requestId)
                        .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
                val timeoutTrigger = TimeoutTrigger()
                // If no response arrives within the threshold, quality becomes BAD and is reported
                // on the main thread with the previous latency. Example: threshold 2000 and a
                // success at 2500 ms gives BAD from here. The success path then reaches
                // finishCheckNetworkConnection, which finds the trigger timed out and calls
                // handleFailure.
                timeoutTrigger.start(goodConnectionTresholdDelay.toLong(), object : TimeoutTrigger.TimeoutTriggerCallback {
                    override fun handleTimedOut() {
                        println("NetworkManager ping: $requestId - https://api.backend.example/ping.png timed out $lastNetworkConnectionQuality")
                        lastNetworkConnectionQuality = NetworkConnectionQuality.BAD
                        executeOnMainThread {
                            callback?.handleSuccess(lastNetworkConnectionQuality, lastNetworkConnectionLatency)
                        }
                    }

                    override fun isTriggerStillValid(): Boolean {
                        return true
                    }
                })
                // finishCheckNetworkConnection subtracts this start time from the completion time
                // to get the latency.
                val startTime = currentTimeMillis()
                println("NetworkManager ping: $requestId - sending request")
                send(request, object : NetworkManagerCallback {
                    override fun handleSuccess(response: NetworkResponse) {
                        println("NetworkManager ping: $requestId - request succeeded")
                        // Stopping the trigger before classifying keeps the timeout from also
                        // reporting BAD for a response that arrived in time.
                        if (!timeoutTrigger.hasTimedOut()) {
                            timeoutTrigger.stop()
                        }
                        finishCheckNetworkConnection(startTime, goodConnectionTresholdDelay.toLong(), timeoutTrigger, false, callback)
                    }

                    // A failure is ignored once the timeout has fired, because BAD was already
                    // reported.
                    override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                        if (!timeoutTrigger.hasTimedOut()) {
                            timeoutTrigger.stop()
                            println("NetworkManager ping: $requestId - https://api.backend.example/ping.png failed $lastNetworkConnectionQuality")
                            // A missing response or status -1 is reported as NONE at once, and the
                            // stored latency is left unchanged.
                            if (response == null || response.statusCode == -1) {
                                lastNetworkConnectionQuality = NetworkConnectionQuality.NONE
                                callback?.handleSuccess(NetworkConnectionQuality.NONE, lastNetworkConnectionLatency)
                            } else {
                                // Any real status code means a reply came back. It is classified
                                // with failed=true, which also gives NONE but records the measured
                                // latency.
                                finishCheckNetworkConnection(startTime, goodConnectionTresholdDelay.toLong(), timeoutTrigger, true, callback)
                            }
                        }
                    }

                    override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {
                    }
                })
            } else {
                // Still inside the 10000 ms window, so the stored quality and latency are reported
                // synchronously.
                println("NetworkManager ping: $requestId - https://api.backend.example/ping.png hitting cache $lastNetworkConnectionQuality")
                callback?.handleSuccess(lastNetworkConnectionQuality, lastNetworkConnectionLatency)
            }
        } else {
            // A null callback leaves the stored quality untouched even when there is no
            // connection.
            if (callback != null) {
                lastNetworkConnectionQuality = NetworkConnectionQuality.NONE
                println("NetworkManager ping: $requestId - https://api.backend.example/ping.png $lastNetworkConnectionQuality")
                callback.handleSuccess(NetworkConnectionQuality.NONE, lastNetworkConnectionLatency)
            }
        }
    }

    /**
     * The list is never empty right after add, so the platform change listener is registered on
     * every call. The new listener then gets the stored quality and latency at once.
     */
    fun addListenerForNetworkQuality(listener: NetworkQualityCallback) {

        this.networkQualityCallbacks.add(listener)
        if (!this.networkQualityCallbacks.isEmpty()) {
            this.networkSystem.addListenerForNetworkConnectionChange(this.networkChangeListener)
        }
        listener.handleSuccess(this.lastNetworkConnectionQuality, this.lastNetworkConnectionLatency)
    }

    /**
     * The platform listener is detached only when no quality listeners remain.
     */
    fun removeListenerForNetworkQuality(listener: NetworkQualityCallback) {

        this.networkQualityCallbacks.remove(listener)
        if (this.networkQualityCallbacks.isEmpty()) {
            this.networkSystem.removeListenerForNetworkConnectionChange(this.networkChangeListener)
        }
    }

    /**
     * Classifies a ping once its response is in. If the timeout already fired, it reports
     * handleFailure instead, because BAD was already sent. Otherwise latency is now minus
     * startTime: failed gives NONE, a latency below the threshold gives GOOD, anything else gives
     * BAD. Example: with threshold 2000, a latency of 350 gives GOOD, and 2000 gives BAD because
     * the comparison is strict.
     */
    internal fun finishCheckNetworkConnection(startTime: Long,
                                              goodConnectionTresholdDelay: Long,
                                              timeoutTrigger: TimeoutTrigger,
                                              failed: Boolean,
                                              callback: NetworkQualityCallback?) {
        if (!timeoutTrigger.hasTimedOut()) {
            timeoutTrigger.stop()
            val latency = currentTimeMillis() - startTime
            val quality = if (failed) {
                NetworkConnectionQuality.NONE
            } else if (latency < goodConnectionTresholdDelay) {
                NetworkConnectionQuality.GOOD
            } else {
                NetworkConnectionQuality.BAD
            }

            lastNetworkConnectionQuality = quality
            println("NetworkManager: https://api.backend.example/ping.png $latency $quality")
            lastNetworkConnectionLatency = latency
            callback?.handleSuccess(lastNetworkConnectionQuality, latency)
        } else {
            callback?.handleFailure(OndagoError("Bad Connection", "Timeout is true"))
        }
    }

    /**
     * Routes one request. Main-repository requests go to S3 whatever their cache policy. Next, the
     * two cache-first policies return a stored copy when one exists. Everything else gets auth
     * headers and goes to the platform. Successes are saved for offline use when the request asks
     * for it, and failures pass through handleSendFailure, which may resend once.
     */
    fun send(request: NetworkRequest, callback: NetworkManagerCallback) {
        if (!networkSystem.isNetworkConnectionAvailable()) {
            // Changes the caller's request object: offline, the policy becomes cache-only, and the
            // branch at the end serves from the cache or fails.
            request.cachePolicy = NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD
        }
        if (networkSystem.isNetworkConnectionAvailable()) {
            if (UrlResolver.isForMainRepository(request)) {
                awsMobileManager.s3Client.download(request, object : AWSS3Client.DownloadListener {
                    override fun handleSuccess(filePath: String, data: ByteArray) {
                        // S3 results are wrapped in a response with empty headers, the downloaded
                        // file path and the bytes; setFilePath does nothing.
                        val networkResponse = object : NetworkResponse(jsonParser) {
                            override fun getHeaders(): Map<String, String>? {
                                return HashMap()
                            }

                            override fun getFilePath(): String? {
                                return filePath
                            }

                            override fun setFilePath(filePath: String?) {

                            }

                            override fun getFileInfo(): Any? {
                                return null
                            }

                            override fun getData(): ByteArray? {
                                return data
                            }
                        }
                        saveResponseLocallyIfNecessary(request, networkResponse)
                        callback.handleSuccess(networkResponse)
                    }

                    override fun handleProgress(filePath: String, isWaiting: Boolean, bytesDownloaded: Long, totalBytes: Long) {
                        callback.handleProgress(bytesDownloaded, totalBytes)
                    }

                    // S3 errors are logged to analytics and then go through the same retry rule as
                    // platform failures.
                    override fun handleError(error: OndagoError) {
                        analyticsManager.logInternalError("networkManager", error)
                        handleSendFailure(request, error, null, callback)
                    }
                })
            } else if (NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD == request.cachePolicy
                    && isResponseCachedLocally(request)) {
                callback.handleSuccess(loadResponseFromLocalCache(request))
            } else if (NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD == request.cachePolicy
                    && isResponseCachedLocally(request)) {
                callback.handleSuccess(loadResponseFromLocalCache(request))
            } else {
                adjustRequestHeadersIfNecessary(request)

                println("NetworkManager: sending ${UrlResolver.resolveUrl(request.url)}")
                networkSystem.send(request, object : NetworkSystem.NetworkSystemCallback {
                    override fun handleSuccess(response: NetworkResponse) {
                        println("NetworkManager: sending ${UrlResolver.resolveUrl(request.url)} succeeded.")
                        saveResponseLocallyIfNecessary(request, response)
                        callback.handleSuccess(response)
                    }

                    // The platform reports progress as Int, and it is widened to Long for
                    // NetworkManagerCallback.
                    override fun handleProgress(bytesProcessed: Int, totalBytesToProcess: Int) {
                        callback.handleProgress(bytesProcessed.toLong(), totalBytesToProcess.toLong())
                    }

                    override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                        println("NetworkManager: sending ${UrlResolver.resolveUrl(request.url)} failed.")
                        analyticsManager.logInternalError("networkManager", error)
                        handleSendFailure(request, error, response, callback)
                    }
                })
            }
        } else {
            // Offline, any stored copy is returned whatever the cache policy. Without one, the
            // callback gets noNetworkConnection and a null response.
            if (isResponseCachedLocally(request)) {
                callback.handleSuccess(loadResponseFromLocalCache(request))
            } else {
                callback.handleFailure(OndagoErrors.noNetworkConnection(), null)
            }
        }
    }

    /**
     * handleFailure is called only from finishCheckNetworkConnection, when a ping response arrives
     * after its timeout.
     */
    interface NetworkQualityCallback {
        fun handleSuccess(quality: NetworkConnectionQuality, latency: Long)
        fun handleFailure(error: OndagoError)
    }

    internal fun handleSendFailure(request: NetworkRequest,
                                   error: OndagoError,
                                   response: NetworkResponse?,
                                   callback: NetworkManagerCallback) {
        // Retries only requests that ask for it and use USE_CACHE_NORMALLY. The copy is sent with
        // the cache ignored and its retry flag cleared, so it cannot retry again. Any other
        // failure goes straight to the callback with the original error and response.
        if (request.retryOnFailOverwritingCache
                && NetworkRequest.CachePolicy.USE_CACHE_NORMALLY == request.cachePolicy) {
            val newRequest = NetworkRequest.createFrom(request)
            newRequest.cachePolicy = NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE
            newRequest.retryOnFailOverwritingCache = false
            send(newRequest, callback)
        } else {
            callback.handleFailure(error, response)
        }
    }

    internal fun saveResponseLocallyIfNecessary(request: NetworkRequest,
                                                response: NetworkResponse?) {
        // Responses without data are never saved. Entries are keyed by the request's hashCode as a
        // string, the same key that isResponseCachedLocally and loadResponseFromLocalCache look
        // up.
        val responseData = response?.getData()
        if (responseData != null && request.saveResponseForOfflineUse) {
            assetManager.saveLocalAsset(request.hashCode().toString(), responseData)
        }
    }

    private fun isResponseCachedLocally(request: NetworkRequest): Boolean {
        return assetManager.isLocalAssetExists(request.hashCode().toString())
    }

    /**
     * The stored bytes are read once, when the response is built. The response has empty headers,
     * no file path and no file info.
     */
    private fun loadResponseFromLocalCache(request: NetworkRequest): NetworkResponse {
        val data = assetManager.loadLocalAsset(request.hashCode().toString())
        return object : NetworkResponse(jsonParser) {

            override fun getHeaders(): Map<String, String>? {
                return HashMap()
            }

            override fun getFilePath(): String? {
                return null
            }

            override fun setFilePath(filePath: String?) {

            }

            override fun getFileInfo(): Any? {
                return null
            }

            override fun getData(): ByteArray? {
                return data
            }
        }
    }

    fun get(url: String, callback: NetworkManagerCallback) {
        send(NetworkRequest
                .create(url)
                .withMethod(NetworkRequest.Method.GET), callback)
    }

    fun getImage(url: NetworkUrl, callback: NetworkManagerCallback) {
        send(NetworkRequest
                .create(url)
                .withMethod(NetworkRequest.Method.GET_IMAGE), callback)
    }

    /**
     * Posts always ignore the cache. As a result handleSendFailure never retries them, because it
     * retries only USE_CACHE_NORMALLY.
     */
    fun post(url: String, headers: Map<String, String>?,
             parameters: Map<String, String>?, callback: NetworkManagerCallback) {
        val request = NetworkRequest
                .create(url)
                .withMethod(NetworkRequest.Method.POST)
        if (headers != null) {
            request.setHeaders(headers)
        }
        if (parameters != null) {
            request.setParameters(parameters)
        }
        request.cachePolicy = NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE
        send(request, callback)
    }

    /**
     * The size comes from the Content-Length header of a HEAD request. A missing or non-numeric
     * header, or no connection, reports 0 rather than failing. Main-repository URLs and send
     * failures go to handleFailure. Example: "1048576" gives 1048576, while "abc" gives 0.
     */
    fun getDownloadSize(url: String, callback: NetworkManagerSizeCallback?) {
        val request = NetworkRequest.create(url)

        if (networkSystem.isNetworkConnectionAvailable()) {
            if (UrlResolver.isForMainRepository(request)) {
                // Amazon AWS S3 is not supported
                callback?.handleFailure(OndagoError("unsupported", "unsupported operation"))
            } else {
                request.setMethod(NetworkRequest.Method.HEAD)
                request.cachePolicy = NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE

                send(request, object : NetworkManagerCallback {
                    override fun handleSuccess(response: NetworkResponse) {
                        val headers = response.getHeaders()
                        val contentLength = headers?.get("Content-Length")
                        if (contentLength != null) {
                            try {
                                val size = contentLength.toLong()
                                callback?.handleDownloadSize(size)
                            } catch (e: NumberFormatException) {
                                callback?.handleDownloadSize(0L)
                            }
                        } else {
                            callback?.handleDownloadSize(0L)
                        }
                    }

                    override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                        callback?.handleFailure(error)
                    }

                    override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {
                    }
                })
            }
        } else {
            // no connection, report a download size of zero
            callback?.handleDownloadSize(0L)
        }
    }

    fun download(url: String, displayName: String?, loadDataInResponse: Boolean, callback: NetworkManagerCallback) {
        send(NetworkRequest
                .create(url)
                .withDisplayName(displayName)
                .withMethod(NetworkRequest.Method.DOWNLOAD)
                .withLoadDataInResponse(loadDataInResponse), callback)
    }

    /**
     * Cancels by handing the platform a newly built DOWNLOAD request for the URL, not the request
     * object that started the download.
     */
    fun cancelDownload(url: String) {
        val request = NetworkRequest
                .create(url)
                .withMethod(NetworkRequest.Method.DOWNLOAD)
        networkSystem.cancel(request)
    }

    fun isDownloadInProgress(url: String): Boolean {
        return networkSystem.isDownloadInProgress(url)
    }

    interface NetworkManagerCallback {
        fun handleSuccess(response: NetworkResponse)
        fun handleFailure(error: OndagoError, response: NetworkResponse?)
        fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long)
    }

    interface NetworkManagerSizeCallback {
        fun handleDownloadSize(sizeInBytes: Long)
        fun handleFailure(error: OndagoError)
    }

    /**
     * Auth headers are added only when the configuration authenticates at startup with either
     * scheme.
     */
    private fun adjustRequestHeadersIfNecessary(request: NetworkRequest) {
        if (appConfig.authenticateToEvoualaAtStartup || appConfig.authenticateToCustomAuthAtStartup) {
            addAuthTokenToRequest(request)
        }
    }

    /**
     * Does nothing without an authenticated user. When the resolved URL starts with the https
     * scheme, the Evouala server name and a slash, the JWT goes into a token header, or failing
     * that the auth token goes into a Cookie header. Custom-domain checks apply only to other
     * URLs.
     */
    private fun addAuthTokenToRequest(request: NetworkRequest) {

        val user = authenticationManager.authenticatedUser
        user?.let { authenticatedUser ->
            ////////////  SERVER AUTHENTICATION - token based authentication  ////////////

            // checking if the URL belongs to the user's token protected server
            val serverName = authenticatedUser.evoualaServerName
            serverName?.let { evoualaServerName ->
                val requestUrlString = UrlResolver.resolveUrl(request.url)!!
                if (requestUrlString.startsWith("https://$evoualaServerName/")) {
                    // if the URL belongs to the token protected server,
                    // add the token header

                    val token = authenticatedUser.evoualaJWTToken

                    if (token != null) {
                        // protected by JWT token
                        request.withHeader("token", token)
                    } else {
                        // protected by auth token cookie
                        val authenticationToken = authenticatedUser.evoualaAuthToken
                        if (authenticationToken != null) {
                            request.withHeader("Cookie", authenticationToken)
                        }
                    }
                    // Returning here means a server URL never also gets a Bearer header, even when
                    // neither token was present.
                    return
                }
            }

            ////////////  CUSTOM AUTHENTICATION  ////////////

            // checking if the URL belongs to a token protected custom domain
            val customAuthAccessToken = authenticatedUser.customAuthAccessToken
            customAuthAccessToken?.let { accessToken ->
                val securedDomains: MutableList<String> = ArrayList()

                // The audience and the secured domains are matched as prefixes of the URL ending at a
                // /, ?, # or : boundary. Only the first match adds the Bearer header.
                val audience = authenticatedUser.customAuthAudience
                audience?.let {
                    securedDomains.add(audience)
                }
                val domains = authenticatedUser.customAuthSecuredDomains
                domains?.let {
                    securedDomains.addAll(domains)
                }

                // checking if the URL belongs to a secured domain
                if (securedDomains.size > 0) {
                    val url = request.url
                    url?.let {
                        val urlString = it.urlString
                        for (securedDomain in securedDomains) {
                            if (urlString != null && urlString.startsWith(securedDomain)
                                    && (securedDomain.endsWith("/")
                                    || urlString.length == securedDomain.length
                                    || urlString[securedDomain.length] in "/?#:")) {
                                // add Authorization header
                                request.headers["Authorization"] = "Bearer $accessToken"
                                break
                            }
                        }
                    }
                }
            }
        }
    }
}
