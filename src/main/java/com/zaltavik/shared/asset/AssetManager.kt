package com.zaltavik.shared.asset

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONParser
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.models.networkListener.NetworkListener
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.utils.currentTimeMillis
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.network.UrlResolver
import com.zaltavik.shared.offline.OfflineDataStorage
import com.zaltavik.shared.offline.OfflineRecord
import com.zaltavik.shared.offline.OfflineRecordFieldValue
import com.zaltavik.shared.offline.OfflineRecordQueryFilter
import com.zaltavik.shared.system.FileManager

import korlibs.io.lang.Charset
import korlibs.io.lang.toString

import kotlinx.datetime.Clock

/**
 * Local files are named by AssetManagerRequestIdGenerator.generateId(url) under
 * fileManager.getLocalAssetAbsolutePath(), so every read, write and delete here must hash the same
 * URL string to reach the same file.
 */
class AssetManager(private val networkManager: NetworkManager,
                   private val fileManager: FileManager,
                   private val jsonParser: JSONParser,
                   private val offlineDataStorage: OfflineDataStorage) {

    companion object {
        /**
         * URLs with this prefix are only read from local storage and never fetched; a missing file
         * gives a null asset rather than an error.
         */
        const val LOCAL_BITMAP_IMAGE_PREFIX = "bitmap://"
        const val FIREBASE_STORAGE_PREFIX = "f_storage://"

        /**
         * Tenant name for every metadata record this class reads, writes, deletes or queries in
         * offlineDataStorage.
         */
        const val TENANT_ID = "AssetManager"
        const val FIELD_ORIGINAL_URL = "originalUrl"
        const val FIELD_TIMESTAMP = "timestamp"
    }

    private lateinit var firebaseManager: FirebaseManager
    /**
     * Keyed by the generated request id, not the raw URL, and holds every callback waiting on one
     * in-flight load; the whole entry is removed when the result is delivered.
     */
    private val pendingLoadAssetsByUrl = mutableMapOf<String, MutableList<AssetLoadedCallback>>()

    fun setup(firebaseManager: FirebaseManager) {
        this.firebaseManager = firebaseManager
    }

    /**
     * When UrlResolver returns null, the returned listener at once reports null for both the local
     * and the online result, and no request is made.
     */
    fun loadAsset(
        url: NetworkUrl,
        keepLocalCopy: Boolean,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int
    ): NetworkListener<Asset> = UrlResolver.resolveUrl(url)?.let { resolvedUrl ->
        loadAsset(
            resolvedUrl,
            keepLocalCopy,
            NetworkRequest.Priority.NORMAL,
            bypassLocalCache,
            forceHttpReload,
            checkLocalCacheBeforeNetworkCall,
            loadFromCacheWhenBadNetworkConnection,
            networkRequestTimeoutDelayInMS
        )
    } ?: NetworkListener { callback ->
        callback.resolveLocal(null)
        callback.resolveOnline(null)
    }

    /**
     * An unresolvable URL is reported as a success with a null asset, never as a failure.
     */
    fun loadAsset(
        url: NetworkUrl,
        keepLocalCopy: Boolean,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int,
        callback: AssetLoadedCallback?
    ) {
        UrlResolver.resolveUrl(url)?.let { resolvedUrl ->
            loadAsset(
                resolvedUrl,
                keepLocalCopy,
                NetworkRequest.Priority.NORMAL,
                bypassLocalCache,
                forceHttpReload,
                checkLocalCacheBeforeNetworkCall,
                loadFromCacheWhenBadNetworkConnection,
                networkRequestTimeoutDelayInMS,
                callback
            )
        } ?: callback?.handleSuccess(null)
    }

    /**
     * @return NetworkListener used to listen to this single download request (if provided)
     */
    fun loadAsset(
        url: String,
        keepLocalCopy: Boolean,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int
    ): NetworkListener<Asset> = loadAsset(url, keepLocalCopy, NetworkRequest.Priority.NORMAL, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS)

    /**
     * @callback callback invoked once downloaded (can be null if a NetworkListener return value is needed)
     */
    fun loadAsset(
        url: String,
        keepLocalCopy: Boolean,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int,
        callback: AssetLoadedCallback?
    ) {
        // Uses NORMAL priority and hands the flags on to the overload that builds the
        // NetworkRequest.
        loadAsset(
            url,
            keepLocalCopy,
            NetworkRequest.Priority.NORMAL,
            bypassLocalCache,
            forceHttpReload,
            checkLocalCacheBeforeNetworkCall,
            loadFromCacheWhenBadNetworkConnection,
            networkRequestTimeoutDelayInMS,
            callback)
    }

    /**
     * The cache flags only set the request's cache policy; the other flags and the timeout are
     * passed through to the request-based core.
     */
    fun loadAsset(
        url: String,
        keepLocalCopy: Boolean,
        priority: NetworkRequest.Priority,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int
    ): NetworkListener<Asset> = loadAsset(
        request = buildAssetNetworkRequest(url, bypassLocalCache, forceHttpReload, priority),
        keepLocalCopy,
        checkLocalCacheBeforeNetworkCall,
        loadFromCacheWhenBadNetworkConnection,
        networkRequestTimeoutDelayInMS
    )

    /**
     * Same request building as the listener variant, but the result goes through the shared
     * pending-callback queue.
     */
    fun loadAsset(
        url: String,
        keepLocalCopy: Boolean,
        priority: NetworkRequest.Priority,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int,
        callback: AssetLoadedCallback?,
    ) {
        loadAsset(
            request = buildAssetNetworkRequest(url, bypassLocalCache, forceHttpReload, priority),
            keepLocalCopy,
            checkLocalCacheBeforeNetworkCall,
            loadFromCacheWhenBadNetworkConnection,
            networkRequestTimeoutDelayInMS,
            callback
        )
    }

    fun loadAsset(
        request: NetworkRequest,
        keepLocalCopy: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int,
    ) : NetworkListener<Asset> = NetworkListener { callback ->


        UrlResolver.resolveUrl(request.url)?.let { url ->
            if (url.startsWith("/")) {
                // The absolute path is hashed like any other name, so the file read is the
                // generated id inside the local asset folder; absoluteFileUrl is that same file's
                // path.
                loadLocalAsset(url).let { localContent ->
                    val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(url)
                    val absoluteFileUrl = fileManager.getLocalAssetAbsolutePath() + localGeneratedUrl
                    val asset = localContent?.let { Asset(it, isFromLocalCache = false, cacheLastUpdate = 0L, absoluteFileUrl) }
                    callback.resolveLocal(asset);
                }

            } else if (url.startsWith(LOCAL_BITMAP_IMAGE_PREFIX)) {
                val asset = loadLocalAsset(url)?.let { assetContent ->
                    Asset(assetContent, isFromLocalCache = false, cacheLastUpdate = 0L, url)
                }
                callback.resolveLocal(asset)

            } else {
                // The file is read at once, but the local result is only reported once the
                // metadata timestamp arrives; a missing file still gives resolveLocal(null), and a
                // timestamp of 0 means no metadata record.
                val localAsset = loadLocalAsset(url)
                loadLocalAssetLastUpdate(url).then { lastUpdate ->
                    callback.resolveLocal(
                        localAsset?.let { Asset(it, isFromLocalCache = false, cacheLastUpdate = lastUpdate ?: 0L, url) }
                    )
                }.error {
                    // Only a rejected metadata lookup leads here; a missing record resolves to 0
                    // instead.
                    callback.resolveLocalNotFound()
                }

                // Make network call to get updated asset if needed
                if (url.startsWith(FIREBASE_STORAGE_PREFIX)) {
                    // A plain string replace removes every occurrence of the prefix, which leaves
                    // the storage path.
                    url.replace(FIREBASE_STORAGE_PREFIX, "").let { assetPath ->
                        firebaseManager.downloadFile(assetPath, object: FirebaseManager.FirebaseManagerDownloadCallback {
                            override fun handleSuccess(data: ByteArray?) {
                                // Only non-empty data produces an online result; null or empty
                                // bytes trigger no online callback.
                                if (data?.isNotEmpty() == true) {
                                    // The copy is written before the Asset is built, so localUrl
                                    // names a file that now exists; with keepLocalCopy false it
                                    // names where the copy would be.
                                    if (keepLocalCopy) saveLocalAsset(url, data)
                                    val asset = Asset(
                                        data,
                                        isFromLocalCache = false,
                                        cacheLastUpdate = currentTimeMillis(),
                                        localUrl = pathToLocalAsset(null, url)
                                    )
                                    callback.resolveOnline(asset)

                                }
                            }

                            override fun handleFailure(error: OndagoError) {
                                // Only this error code counts as a timeout for Firebase; every
                                // other error rejects the listener.
                                if (error.code == "firebase_query_timeout") callback.resolveTimeout()
                                else callback.reject(error)
                            }
                        })
                    }

                } else {
                    networkManager.send(request, object: NetworkManager.NetworkManagerCallback {
                        override fun handleSuccess(response: NetworkResponse) {
                            // getData may be null, and an Asset is still reported online with null
                            // bytes; a copy is saved only for non-null data.
                            val downloadedData = response.getData()
                            val downloadTime = Clock.System.now()
                            if (keepLocalCopy && downloadedData != null)
                                saveLocalAsset(url, downloadedData)

                            val asset = Asset(
                                downloadedData,
                                isFromLocalCache = false,
                                cacheLastUpdate = currentTimeMillis(),
                                localUrl = pathToLocalAsset(null, url)
                            )
                            callback.resolveOnline(asset)
                        }

                        override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {}

                        override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                            // These codes are reported as a timeout rather than a rejection, so
                            // listeners can tell a slow network from a failed request.
                            if (error.code == "network_request_timed_out" ||
                                error.code == "network_request_timed_out" ||
                                error.code == "network_download_time_out") {
                                callback.resolveTimeout()
                            } else {
                                callback.reject(error)
                            }
                        }
                    })

                }
            }
        }
    }

    /**
     * Results go to every callback registered under generateId(url), including calls that join
     * while the load is running. When a callback is already waiting for the id, a new call adds
     * its own callback and starts no load. A null callback with nothing pending still runs the
     * load, but no one is notified. An unresolvable URL gives handleSuccess(null).
     */
    fun loadAsset(
        request: NetworkRequest,
        keepLocalCopy: Boolean,
        checkLocalCacheBeforeNetworkCall: Boolean,
        loadFromCacheWhenBadNetworkConnection: Boolean,
        networkRequestTimeoutDelayInMS: Int,
        callback: AssetLoadedCallback?,
    ) {
        UrlResolver.resolveUrl(request.url)?.let { url ->
            val requestId = AssetManagerRequestIdGenerator.generateId(url)

            // Example: calls A and B for the same URL. A finds no entry, registers [A] and starts
            // loading; B finds [A], appends itself and returns; the result then reaches A and B
            // with the same Asset.
            if (hasPendingAssetForRequest(requestId)) {
                callback?.let { addPendingAssetForRequestCallback(requestId, it) }
                return
            }

            // Registration has to happen before loading starts, because the "/" and bitmap
            // branches finish synchronously and look the callbacks up by id.
            callback?.let { addPendingAssetForRequestCallback(requestId, it) }

            if (url.startsWith("/")) {
                // The Asset is built even when no file exists, giving a success with null bytes
                // rather than a failure.
                loadLocalAsset(url).let { content ->
                    if (callback != null) {
                        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(url)
                        val absoluteFileUrl = fileManager.getLocalAssetAbsolutePath() + localGeneratedUrl
                        callLoadAssetSuccessCallbacks(url, Asset(content, isFromLocalCache = false, cacheLastUpdate = 0L, absoluteFileUrl));
                    }
                }
            } else if (url.startsWith(LOCAL_BITMAP_IMAGE_PREFIX)) {
                // A missing bitmap file is a success with a null asset, matching the listener
                // variant.
                if (isLocalAssetExists(url)) {
                    val content = loadLocalAsset(url)
                    callLoadAssetSuccessCallbacks(url, Asset(content, isFromLocalCache = false, cacheLastUpdate = 0L, url))
                } else callLoadAssetSuccessCallbacks(url, null)
            } else {
                // The quality result picks the path: NONE uses the local copy or Firebase; other
                // qualities download, unless the cache-first or bad-connection flags allow the
                // local copy.
                networkManager.checkNetworkQuality(
                    2000,
                    object: NetworkManager.NetworkQualityCallback{

                        override fun handleSuccess(networkQuality: NetworkManager.NetworkConnectionQuality, delay: Long) {

                            // no network connection at all
                            if (NetworkManager.NetworkConnectionQuality.NONE == networkQuality) {
                                // The local file is read only after an existence check, so
                                // localContent stays null when there is no copy.
                                var localContent: ByteArray? = null
                                if (isLocalAssetExists(url))
                                    localContent = loadLocalAsset(url)
                                // Runs only when this call registered a callback; otherwise there
                                // is no one to notify.
                                callback?.let {
                                    if (localContent != null) {
                                        loadLocalAssetLastUpdate(url).then { lastUpdate ->
                                            callLoadAssetSuccessCallbacks(url, Asset(localContent, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                                        }
                                    } else {
                                        // Firebase storage network url
                                        if (url.startsWith(FIREBASE_STORAGE_PREFIX)) {
                                            // The prefix holds no regex metacharacters, so this
                                            // Regex replace strips it just like the plain replace
                                            // used elsewhere.
                                            url.replace(Regex(FIREBASE_STORAGE_PREFIX), "").let { assetPath ->
                                                firebaseManager.downloadFile(assetPath, object : FirebaseManager.FirebaseManagerDownloadCallback {
                                                    override fun handleSuccess(downloadedData: ByteArray?) {
                                                        // This fallback neither saves a local copy nor sets
                                                        // localUrl, and its cacheLastUpdate is 0.
                                                        val asset = Asset(downloadedData, isFromLocalCache = false, cacheLastUpdate = 0L, null)
                                                        callLoadAssetSuccessCallbacks(url, asset)
                                                    }

                                                    override fun handleFailure(error: OndagoError) {
                                                        callLoadAssetFailureCallbacks(url, error)
                                                    }
                                                })
                                            }

                                        } else {
                                            // A non-Firebase URL with no connection and no local
                                            // copy can only fail, with an error naming the URL.
                                            callLoadAssetFailureCallbacks(
                                                url,
                                                OndagoErrors.assetManagerNoNetworkConnectionNoLocalCopy(url)
                                            )
                                        }
                                    }
                                }

                                // network connection available
                            } else {

                                // Firebase storage network url
                                if (url.startsWith(FIREBASE_STORAGE_PREFIX)) {
                                    // Firebase URLs ignore checkLocalCacheBeforeNetworkCall and
                                    // always download; handleDownloadedData and
                                    // handleDownloadFailure add the local-copy fallback.
                                    url.replace(FIREBASE_STORAGE_PREFIX, "").let { assetPath ->
                                        firebaseManager.downloadFile(assetPath, object: FirebaseManager.FirebaseManagerDownloadCallback {
                                            override fun handleSuccess(downloadedData: ByteArray?) {
                                                handleDownloadedData(url, keepLocalCopy, downloadedData)
                                            }

                                            override fun handleFailure(error: OndagoError) {
                                                handleDownloadFailure(url, error)
                                            }
                                        })
                                    }

                                } else {
                                    // If checkLocalCacheBeforeNetworkCall is true, check local cache first
                                    if (checkLocalCacheBeforeNetworkCall && isLocalAssetExists(url)) {
                                        // The cache-first flag wins over network quality, but only
                                        // when the file really exists; otherwise the next checks
                                        // run.
                                        val content = loadLocalAsset(url)
                                        loadLocalAssetLastUpdate(url).then { lastUpdate ->
                                            callLoadAssetSuccessCallbacks(url, Asset(content, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                                        }
                                    } else if (NetworkManager.NetworkConnectionQuality.GOOD != networkQuality && loadFromCacheWhenBadNetworkConnection && isLocalAssetExists(url)) {
                                        // NONE was handled above, so this covers every quality
                                        // other than GOOD; with the flag set and a copy present,
                                        // the network is skipped.
                                        val localContent = loadLocalAsset(url)
                                        loadLocalAssetLastUpdate(url).then { lastUpdate ->
                                            callLoadAssetSuccessCallbacks(url, Asset(localContent, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                                        }
                                    } else {
                                        // Ask asset to network
                                        val requestStartTime = Clock.System.now()
                                        // The request keeps the cache policy and priority set in
                                        // buildAssetNetworkRequest.
                                        networkManager.send(request, object: NetworkManager.NetworkManagerCallback{
                                            override fun handleSuccess(response: NetworkResponse) {

                                                val downloadTime = Clock.System.now()
                                                val downloadedData = response.getData()
                                                handleDownloadedData(url, keepLocalCopy, downloadedData)
                                            }

                                            override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {}

                                            // A failed HTTP download still succeeds from the local
                                            // copy when one is readable.
                                            override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                                                handleDownloadFailure(url, error)
                                            }
                                        })
                                    }
                                }
                            }
                        }

                        // If the quality check itself fails, the local copy is used when present;
                        // otherwise the quality error goes to the waiting callbacks.
                        override fun handleFailure(error: OndagoError) {
                            // network quality failure
                            var localContent: ByteArray? = null
                            if (isLocalAssetExists(url))
                                localContent = loadLocalAsset(url)
                            if (callback != null) {
                                if (localContent != null) {
                                    loadLocalAssetLastUpdate(url).then { lastUpdate ->
                                        callLoadAssetSuccessCallbacks(url, Asset(localContent, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                                    }
                                }
                                else callLoadAssetFailureCallbacks(url, error)
                            } else {
                                callLoadAssetFailureCallbacks(url, error)
                            }
                        }
                    }
                )
            }
        } ?: callback?.handleSuccess(null)
    }


    /**
     * Builds the id with default flags and NORMAL priority.
     */
    fun buildAssetRequestIdFromUrl(url: String): String =
        buildAssetRequestIdFromUrl(url, false, false, NetworkRequest.Priority.NORMAL)

    /**
     * The id is the decimal string of the built request's hashCode, so it depends on whatever
     * NetworkRequest.hashCode covers. It is not the id used for pendingLoadAssetsByUrl, which
     * comes from AssetManagerRequestIdGenerator.
     */
    fun buildAssetRequestIdFromUrl(
        url: String,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        priority: NetworkRequest.Priority
    ): String = buildAssetNetworkRequest(url, bypassLocalCache, forceHttpReload, priority).hashCode().toString()

    private fun buildAssetNetworkRequest(
        url: String,
        bypassLocalCache: Boolean,
        forceHttpReload: Boolean,
        priority: NetworkRequest.Priority
    ): NetworkRequest {
        val request = NetworkRequest.create(url)

        // Either flag forces RELOAD_IGNORING_LOCAL_CACHE; only when both are false is
        // RELOAD_IF_NEWER_EXIST used.
        if (bypassLocalCache || forceHttpReload) {
            request.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
        } else {
            request.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST)
        }
        request.withPriority(priority)

        return request
    }

    /**
     * Entries are created with one callback and removed whole, so a present entry always means a
     * load is running for that id.
     */
    private fun hasPendingAssetForRequest(requestId: String): Boolean =
        pendingLoadAssetsByUrl[requestId]?.isNotEmpty() ?: false

    /**
     * Removing the whole list means each callback fires at most once per load, and the next call
     * for the id starts a fresh load.
     */
    private fun removePendingAssetForRequestCallback(requestId: String): List<AssetLoadedCallback>? {
        return pendingLoadAssetsByUrl.remove(requestId)
    }

    private fun addPendingAssetForRequestCallback(requestId: String, callback: AssetLoadedCallback) {
        // getOrPut makes the list on the first registration, and later calls for the same id
        // append to it.
        pendingLoadAssetsByUrl.getOrPut(requestId) { mutableListOf() }.add(callback)
    }

    /**
     * Never reports a failure. Non-empty data is optionally saved and returned as fresh; empty or
     * null data falls back to the local copy with its metadata timestamp; if there is no copy, the
     * callbacks get an Asset holding the empty or null bytes with timestamp 0.
     */
    private fun handleDownloadedData(url: String, keepLocalCopy: Boolean,  downloadedData: ByteArray?) {

        val downloadTime = Clock.System.now()

        // Example: a 0-byte response with an existing file returns the cached bytes with
        // isFromLocalCache true, not the empty download.
        if (downloadedData?.isNotEmpty() == true) {
            if (keepLocalCopy) saveLocalAsset(url, downloadedData)
            callLoadAssetSuccessCallbacks(url, Asset(downloadedData, isFromLocalCache = false, cacheLastUpdate = currentTimeMillis(), pathToLocalAsset(null, url)))
        } else {
            if (isLocalAssetExists(url)) {
                val content = loadLocalAsset(url)
                loadLocalAssetLastUpdate(url).then { lastUpdate ->
                    callLoadAssetSuccessCallbacks(url, Asset(content, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                }
            } else callLoadAssetSuccessCallbacks(url, Asset(downloadedData, isFromLocalCache = true, cacheLastUpdate = 0L, pathToLocalAsset(null, url)))
        }

        val afterAssetLoadedTime = Clock.System.now()
    }

    /**
     * A readable local copy turns the download error into a cached success; a missing or
     * unreadable file passes the original error on.
     */
    private fun handleDownloadFailure(url: String, error: OndagoError) {
        if (isLocalAssetExists(url)) {
            loadLocalAsset(url)?.let { content ->
                loadLocalAssetLastUpdate(url)

                loadLocalAssetLastUpdate(url).then { lastUpdate ->
                    callLoadAssetSuccessCallbacks(url, Asset(content, isFromLocalCache = true, cacheLastUpdate = lastUpdate ?: 0L, pathToLocalAsset(null, url)))
                }
            } ?: callLoadAssetFailureCallbacks(url, error)
        } else {
            callLoadAssetFailureCallbacks(url, error)
        }
    }

    /**
     * Looks up callbacks by generateId(url), so url must be the same resolved string that
     * loadAsset used to build requestId, or the callbacks are never found.
     */
    private fun callLoadAssetSuccessCallbacks(url: String, asset: Asset?) {
        removePendingAssetForRequestCallback(AssetManagerRequestIdGenerator.generateId(url))?.let { listCallbacks ->
            listCallbacks.forEach { callback -> callback.handleSuccess(asset) }
        }
    }

    /**
     * Same lookup as the success path; the list is removed before callbacks run, so a callback
     * that calls loadAsset again starts a new load.
     */
    private fun callLoadAssetFailureCallbacks(url: String, error: OndagoError) {
        removePendingAssetForRequestCallback(AssetManagerRequestIdGenerator.generateId(url))?.let { listCallbacks ->
            listCallbacks.forEach { callback -> callback.handleFailure(error) }
        }
    }

    /**
     * Deletes only the file; the metadata record stays, unlike deleteLocalAsset.
     */
    fun removeLocalAsset(urlOrLocalFilename: String) {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(urlOrLocalFilename)
        fileManager.deleteFile(fileManager.getLocalAssetAbsolutePath() + localGeneratedUrl)
    }

    /**
     * Only JSONMap and JSONList are written, with a suffix that tells loadLocalJSONAsset how to
     * parse the file back; any other JSON value is not stored. No metadata record is written for
     * JSON files.
     */
    fun saveJSONAssetLocally(filename: String, content: JSON) {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(filename)

        if (content is JSONMap) {
            fileManager.saveJSONFile(fileManager.getLocalAssetAbsolutePath() + "localJSONCache/$localGeneratedUrl" + "_jsonmap", content)
        } else if (content is JSONList) {
            fileManager.saveJSONFile(fileManager.getLocalAssetAbsolutePath() + "localJSONCache/$localGeneratedUrl" + "_jsonlist", content)
        }
    }

    /**
     * True when either the map or the list variant exists under localJSONCache/.
     */
    fun isLocalJSONAssetExists(filename: String): Boolean {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(filename)
        return internalIsLocalAssetExists("localJSONCache/", localGeneratedUrl + "_jsonmap") ||
            internalIsLocalAssetExists("localJSONCache/", localGeneratedUrl + "_jsonlist")
    }

    /**
     * The map file is checked first, so if both variants exist for one name, the map is returned.
     */
    fun loadLocalJSONAsset(localFilename: String): JSON? {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(localFilename)

        return fileManager.getLocalAssetAbsolutePath().let { path ->
            val fullPath = path + "localJSONCache/" + localGeneratedUrl

            if (fileManager.exist(fullPath + "_jsonmap")) {
                fileManager.loadJSONMapFile(fullPath + "_jsonmap")

            } else if (fileManager.exist(fullPath + "_jsonlist")) {
                fileManager.loadJSONListFile(fullPath + "_jsonlist")
            } else {
                null
            }
        }
    }

    /**
     * Both variants are deleted whatever type was saved, so a name never keeps a stale file of the
     * other kind.
     */
    fun deleteJSONAsset(localFilename: String) {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(localFilename)
        fileManager.deleteFile(fileManager.getLocalAssetAbsolutePath() + "localJSONCache/$localGeneratedUrl" + "_jsonmap")
        fileManager.deleteFile(fileManager.getLocalAssetAbsolutePath() + "localJSONCache/$localGeneratedUrl" + "_jsonlist")
    }

    /**
     * The name is hashed like every other local asset, so a full URL and the name that was saved
     * must match exactly.
     */
    fun isLocalAssetExists(urlOrLocalFileName: String): Boolean =
        internalIsLocalAssetExists(null, urlOrLocalFileName)

    // This method will return null if the asset can not be found locally
    fun loadLocalAsset(urlOrLocalFileName: String): ByteArray? =
        AssetManagerRequestIdGenerator.generateId(urlOrLocalFileName).let { generatedUrl ->
            fileManager.getLocalAssetAbsolutePath() + generatedUrl
        }?.let { fullPath ->
            if (fileManager.exist(fullPath)) fileManager.getFileContent(fullPath) else null
        }

    /**
     * Resolves 0 when no usable metadata record exists, and rejects only when offlineDataStorage
     * reports an error.
     */
    fun loadLocalAssetLastUpdate(urlOrLocalFileName: String): Promise<Long> {

        // A missing record, or one without both fields, arrives as null and is turned into 0.
        fun assetMetadataCallback(callback: Promise.PromiseCallback<Long>, metadata: LocalAssetMetadata?) {
            if (metadata != null) {
                callback.resolve(metadata.timestamp)
            } else {
                callback.resolve(0L)
            }
        }

        return Promise { callback ->
            loadLocalAssetMetadata(urlOrLocalFileName).then { metadata ->
                assetMetadataCallback(callback, metadata)
            }.error { error ->
                callback.reject(error)
            }
        }
    }

    /**
     * If the bitmap gives no bytes, nothing is saved and no metadata is written.
     */
    fun saveBitmapToLocalAsset(localFilename: String, bitmap: GenericBitmap) {
        bitmap.toByteArray()?.let { data ->
            saveLocalAsset(localFilename, data)
        }
    }

    /**
     * The file is written first, then its metadata record with the current epoch time; that
     * timestamp is what loadLocalAssetLastUpdate returns later.
     */
    fun saveLocalAsset(localFilename: String, content: ByteArray) {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(localFilename)
        fileManager.setFileContent(fileManager.getLocalAssetAbsolutePath() + localGeneratedUrl, content)
        updateLocalAssetMetadata(localFilename, Clock.System.now().toEpochMilliseconds())
    }

    /**
     * Removes both the file and its metadata record, so listAllAssetsUrlsWithPrefix no longer
     * lists the URL.
     */
    fun deleteLocalAsset(urlOrLocalFileName: String) {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(urlOrLocalFileName)
        fileManager.deleteFile(fileManager.getLocalAssetAbsolutePath() + localGeneratedUrl)
        deleteLocalAssetMetadata(urlOrLocalFileName)
    }

    fun listAllAssetsUrlsWithPrefix(prefix: String): Promise<List<String>> = Promise { callback ->
        offlineDataStorage.query(TENANT_ID, listOf(
            OfflineRecordQueryFilter(FIELD_ORIGINAL_URL, OfflineRecordQueryFilter.Operator.LIKE, "$prefix%")
        ), null, false).then { recordList ->
            callback.resolve(
                recordList?.mapNotNull { record ->
                    record.getFieldValue<String?>(FIELD_ORIGINAL_URL, null)
                } ?: mutableListOf()
            )
        }.error { error -> callback.reject(error) }
    }

    /**
     * The optional prefixPath is joined with no separator, so callers pass it ending in "/", e.g.
     * localJSONCache/.
     */
    private fun internalIsLocalAssetExists(prefixPath: String?, localFilename: String): Boolean {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(localFilename)
        val fullPath = fileManager.getLocalAssetAbsolutePath().let { path ->
            if (prefixPath != null) path + prefixPath else path
        } + localGeneratedUrl
        return fileManager.exist(fullPath)
    }

    /**
     * Builds the path whether or not the file exists; it is used as Asset.localUrl even when
     * keepLocalCopy is false.
     */
    internal fun pathToLocalAsset(prefixPath: String?, localFilename: String): String {
        val localGeneratedUrl = AssetManagerRequestIdGenerator.generateId(localFilename)
        return fileManager.getLocalAssetAbsolutePath().let { path ->
            if (prefixPath != null) path + prefixPath else path
        } + localGeneratedUrl
    }

    /**
     * A loaded metadata record: the URL as passed to saveLocalAsset and the epoch milliseconds of
     * the save.
     */
    data class LocalAssetMetadata(val originalUrl: String, val timestamp: Long)

    /**
     * handleSuccess may receive a null asset, or one with null bytes, for missing local files and
     * unresolvable URLs; it is not only called on real content.
     */
    interface AssetLoadedCallback {
        fun handleSuccess(asset: Asset?)
        fun handleFailure(error: OndagoError)
    }

    /**
     * Declared inner so its JSON getters can use the enclosing manager's jsonParser.
     */
    inner class Asset(
        val bytes: ByteArray?,
        val isFromLocalCache: Boolean,
        val cacheLastUpdate: Long,
        val localUrl: String?,
    ) {
        /**
         * Set when the Asset is built and left out of equals and hashCode, so two loads of the
         * same content compare equal.
         */
        val lastUsedTimestamp: Long = currentTimeMillis()

        /**
         * Bytes are decoded as UTF-8 on every read; null bytes give null.
         */
        val asString: String?
        get() = bytes?.toString(charset = Charset.forName("UTF-8"))

        /**
         * Parses again on each access; callers that read it often should keep the result.
         */
        val asJSONMap: JSONMap?
            get() = asString?.let { jsonParser.parseObject(it) }

        val asJSONList: JSONList?
            get() = asString?.let { jsonParser.parseArray(it) }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || this::class != other::class) return false

            other as Asset

            // contentEquals compares the arrays element by element and treats two null arrays as
            // equal.
            if (!bytes.contentEquals(other.bytes)) return false
            if (isFromLocalCache != other.isFromLocalCache) return false
            if (localUrl != other.localUrl) return false

            return cacheLastUpdate == other.cacheLastUpdate
        }

        /**
         * Uses the same four fields as equals, so equal assets get equal hash codes.
         */
        override fun hashCode(): Int {
            var result = bytes?.contentHashCode() ?: 0
            result = 31 * result + isFromLocalCache.hashCode()
            result = 31 * result + (localUrl?.hashCode() ?: 0)
            result = 31 * result + cacheLastUpdate.hashCode()
            return result
        }
    }

    // region Private methods
    private fun loadLocalAssetMetadata(url: String): Promise<LocalAssetMetadata?> = Promise { callback ->
        val id = AssetManagerRequestIdGenerator.generateId(url)
        // Loads by the same generated id that updateLocalAssetMetadata saves under, and reads only
        // the first record returned.
        offlineDataStorage.load(TENANT_ID, listOf(id), null).then { recordList ->
            if (recordList != null) {
                if (recordList.isNotEmpty()) {
                    val originalUrl = recordList[0].getFieldValue<String?>(FIELD_ORIGINAL_URL, null)
                    // A record without a timestamp reads as 0 through the default, while one
                    // without an original URL gives null metadata.
                    val timestamp = recordList[0].getFieldValue<Long?>(FIELD_TIMESTAMP, 0L)

                    if (originalUrl != null && timestamp != null) {
                        callback.resolve(LocalAssetMetadata(originalUrl, timestamp))
                    } else {
                        callback.resolve(null)
                    }
                } else {
                    callback.resolve(null)
                }
            } else {
                callback.resolve(null)
            }
        }.error { error ->
            callback.reject(error)
        }
    }

    /**
     * The field type names "string" and "long" tell offlineDataStorage how to store each value;
     * the record id is the same generated id as the file name.
     */
    private fun updateLocalAssetMetadata(url: String, timestamp: Long): Promise<Unit> {
        val id = AssetManagerRequestIdGenerator.generateId(url)
        return offlineDataStorage.save(
            TENANT_ID,
            listOf(
                OfflineRecord(id, listOf(
                    OfflineRecordFieldValue(FIELD_ORIGINAL_URL, "string", url),
                    OfflineRecordFieldValue(FIELD_TIMESTAMP, "long", timestamp)
                ))
            ),
            false,
            true
        )
    }

    /**
     * Deletes the metadata record by id without touching the file.
     */
    private fun deleteLocalAssetMetadata(url: String): Promise<Unit> {
        val id = AssetManagerRequestIdGenerator.generateId(url)
        return offlineDataStorage.delete(TENANT_ID, listOf(id))
    }

}
