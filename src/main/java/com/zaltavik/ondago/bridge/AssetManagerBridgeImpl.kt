/*
 * Adapts the engine's asset manager to the AssetManagerBridge interface, so callers working with
 * common-layer types can load, cache, query and delete assets. Each method looks up the asset
 * manager through Engine.instance() when it is called and forwards its arguments. Common-layer
 * URLs, network requests, JSON, bitmaps and priorities are converted to engine types first,
 * through BridgeUtils or an inline mapping. Results come back the same way: assets, errors, JSON
 * and promises are converted to common-layer types before they reach the caller. Each load variant
 * exists in two forms, one reporting to an optional success/failure callback and one returning a
 * NetworkListener. Variants without a timeout argument pass 2000 ms.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.bridge.AssetManagerBridge
import com.raldelio.ondagocommon.graphics.GenericBitmap
import com.raldelio.ondagocommon.json.JSON
import com.raldelio.ondagocommon.network.NetworkRequest
import com.raldelio.ondagocommon.network.NetworkUrl
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.raldelio.ondagocommon.promise.Promise
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl
import com.zaltavik.shared.system.Engine

/**
 * Holds no fields and takes no constructor arguments, so every instance behaves the same. All
 * asset state lives in whatever asset manager Engine.instance() returns at the time of each call.
 */
class AssetManagerBridgeImpl(): AssetManagerBridge {
    /**
     * Loads an asset and invokes a callback with the results.
     * @param url The url of the asset to load
     * @param keepLocalCopy If we need to persist a copy of the downloaded asset locally
     * @param bypassLocalCache Whether to bypass local cache. This will result in the file being fetched directly from HTTP.
     * @param forceHttpReload
     * @param checkLocalCacheBeforeNetworkCall
     * @param loadFromCacheWhenBadNetworkConnection
     * @param callback A callback for the success/failure of this method.
     */
    override fun loadAsset(url: NetworkUrl, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, callback: AssetManager.AssetLoadedCallback?) {
        // Works like the explicit-timeout overload below, with the timeout fixed at 2000 ms. The
        // common NetworkUrl is converted to the engine's URL type before the call. The engine
        // reports back through the anonymous callback, which converts each result.
        Engine.instance().assetManager.loadAsset(
            BridgeUtils.convertToKotlinUrl(url), keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                // The engine may pass a null asset. It goes to the converter unchanged, so what
                // the caller receives in that case is decided by BridgeUtils.convertToJavaAsset.
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // Because of the ?. operator, a null caller callback does not stop the load
                    // from running. Its success result is simply discarded.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                // Failures arrive as the engine's OndagoError. The caller only ever receives the
                // common-layer error produced by the converter.
                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // A null caller callback drops the converted error as well, so a failed load
                    // with no callback leaves no trace at this level.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Loads an asset, NetworkListener version
     * @param url
     * @param keepLocalCopy
     * @param bypassLocalCache
     * @param forceHttpReload
     * @param checkLocalCacheBeforeNetworkCall
     * @param loadFromCacheWhenBadNetworkConnection
     * @return A listener for the asset or an error.
     */
    override fun loadAsset(url: NetworkUrl, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean): NetworkListener<AssetManager.Asset> {
        // The engine call sits inside the block given to NetworkListener, and that block supplies
        // the callback. The engine's five outcomes map one to one onto the callback: local hit,
        // online result, local miss, timeout and error. Assets and errors are converted on the
        // way. The timeout sent to the engine is fixed at 2000 ms.
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    BridgeUtils.convertToKotlinUrl(url), keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Loads an asset and invokes a callback with the results.
     *
     * @param url The url of the asset to load
     * @param keepLocalCopy If we need to persist a copy of the downloaded asset locally
     * @param bypassLocalCache Whether to bypass local cache. This will result in the file being fetched directly from HTTP.
     * @param forceHttpReload
     * @param checkLocalCacheBeforeNetworkCall
     * @param loadFromCacheWhenBadNetworkConnection
     * @param networkRequestTimeoutDelayInMS
     * @param callback A callback for the success/failure of this method.
     */
    override fun loadAsset(url: NetworkUrl, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int, callback: AssetManager.AssetLoadedCallback?) {
        // Passes the caller's timeout to the engine unchanged. No range check is made here, so a
        // value of 0 or a negative value reaches the engine exactly as given.
        Engine.instance().assetManager.loadAsset(
            BridgeUtils.convertToKotlinUrl(url), keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                // Same success path as the fixed-timeout overload: a possibly null engine asset is
                // converted before the caller sees it.
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // Engine errors are converted to the common error type. Nothing is delivered
                    // when the caller passed no callback.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Loads an asset, NetworkListener version
     * @param url
     * @param keepLocalCopy
     * @param bypassLocalCache
     * @param forceHttpReload
     * @param checkLocalCacheBeforeNetworkCall
     * @param loadFromCacheWhenBadNetworkConnection
     * @param networkRequestTimeoutDelayInMS
     * @return A listener for the asset or an error.
     */
    override fun loadAsset(url: NetworkUrl, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int): NetworkListener<AssetManager.Asset> {
        // Listener form of the explicit-timeout overload. It forwards the same five outcomes, and
        // the only difference is that networkRequestTimeoutDelayInMS replaces the fixed 2000 ms.
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    BridgeUtils.convertToKotlinUrl(url), keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Takes the URL as a plain string. It is handed to the engine's string overload with no
     * BridgeUtils conversion, unlike the NetworkUrl variants above. The timeout is fixed at 2000
     * ms.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            url, keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // With a null callback the load still runs, but the converted asset is
                    // discarded.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // Errors are converted before delivery, exactly as in the NetworkUrl variants.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Loads an asset, NetworkListener version
     * @param url
     * @param keepLocalCopy
     * @param bypassLocalCache
     * @param forceHttpReload
     * @param checkLocalCacheBeforeNetworkCall
     * @param loadFromCacheWhenBadNetworkConnection
     * @return A listener for the asset or an error.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean): NetworkListener<AssetManager.Asset> {
        // Listener form of the plain-string overload. The string goes to the engine as is, the
        // timeout is 2000 ms, and all five engine outcomes are forwarded with conversion.
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    url, keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Plain-string URL with a caller-chosen timeout. Both values reach the engine without
     * conversion or range checks.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            url, keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // Success is forwarded only if a caller callback exists, after converting the
                    // engine asset.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // Failure is forwarded only if a caller callback exists, after converting the
                    // engine error.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Listener form of the plain-string, explicit-timeout overload. Local, online, local-miss,
     * timeout and error outcomes each go to their matching callback method.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int): NetworkListener<AssetManager.Asset> {
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    url, keepLocalCopy, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Adds a request priority. The common-layer priority is mapped to the engine's enum inline, in
     * a when expression, rather than through BridgeUtils. The timeout is fixed at 2000 ms.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, priority: NetworkRequest.Priority?, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            url, keepLocalCopy,
            when(priority){
                // A null priority is treated as NORMAL, so callers may leave it out. For example,
                // passing null sends the engine NetworkRequest.Priority.NORMAL, the same as
                // passing NORMAL.
                null, NetworkRequest.Priority.NORMAL -> com.zaltavik.models.network.NetworkRequest.Priority.NORMAL
                // The when is used as a value, so Kotlin requires it to cover every constant of
                // the common enum plus null. If a constant is added to that enum, this stops
                // compiling until a branch is added here and in the other three priority
                // overloads.
                NetworkRequest.Priority.LOW -> com.zaltavik.models.network.NetworkRequest.Priority.LOW
            }, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // Converted asset delivered to the optional callback, as in the other callback
                    // overloads.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Listener form of the priority overload with a 2000 ms timeout. The priority mapping runs
     * inside the listener block, just before the engine call.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, priority: NetworkRequest.Priority?, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean): NetworkListener<AssetManager.Asset> {
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    url, keepLocalCopy,
                    when(priority){
                        // A null priority becomes NORMAL here too, matching the callback variant.
                        null, NetworkRequest.Priority.NORMAL -> com.zaltavik.models.network.NetworkRequest.Priority.NORMAL
                        // LOW maps to the engine's LOW. Any new common-layer constant needs a
                        // branch here as well.
                        NetworkRequest.Priority.LOW -> com.zaltavik.models.network.NetworkRequest.Priority.LOW
                    }, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }

    }

    /**
     * Priority plus a caller-chosen timeout. The timeout reaches the engine unchanged.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, priority: NetworkRequest.Priority?, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            url, keepLocalCopy,
            when(priority){
                // A null priority falls back to NORMAL.
                null, NetworkRequest.Priority.NORMAL -> com.zaltavik.models.network.NetworkRequest.Priority.NORMAL
                // LOW is carried across unchanged in meaning.
                NetworkRequest.Priority.LOW -> com.zaltavik.models.network.NetworkRequest.Priority.LOW
            }, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // The engine error is converted before reaching the optional callback.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Listener form taking both a priority and a timeout. It forwards the same five outcomes as
     * the other listener overloads.
     */
    override fun loadAsset(url: String, keepLocalCopy: Boolean, priority: NetworkRequest.Priority?, bypassLocalCache: Boolean, forceHttpReload: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int): NetworkListener<AssetManager.Asset> {
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    url, keepLocalCopy,
                    when(priority){
                        // A null priority falls back to NORMAL.
                        null, NetworkRequest.Priority.NORMAL -> com.zaltavik.models.network.NetworkRequest.Priority.NORMAL
                        // LOW stays LOW.
                        NetworkRequest.Priority.LOW -> com.zaltavik.models.network.NetworkRequest.Priority.LOW
                    }, bypassLocalCache, forceHttpReload, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Takes a whole common-layer NetworkRequest, converted with
     * BridgeUtils.convertToKotlinNetworkRequest. The engine overload called here takes no bypass
     * or force-reload flags, only the keep-copy, cache-check and bad-connection flags plus the
     * 2000 ms timeout.
     */
    override fun loadAsset(request: NetworkRequest, keepLocalCopy: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            BridgeUtils.convertToKotlinNetworkRequest(request), keepLocalCopy, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // The converted asset goes to the optional callback.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // The converted error goes to the optional callback.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Listener form of the request overload. The request is converted inside the listener block,
     * just before the engine call, and the timeout is fixed at 2000 ms.
     */
    override fun loadAsset(request: NetworkRequest, keepLocalCopy: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean): NetworkListener<AssetManager.Asset> {
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    BridgeUtils.convertToKotlinNetworkRequest(request), keepLocalCopy, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, 2000
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Request variant with a caller-chosen timeout. It is passed through without any check.
     */
    override fun loadAsset(request: NetworkRequest, keepLocalCopy: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int, callback: AssetManager.AssetLoadedCallback?) {
        Engine.instance().assetManager.loadAsset(
            BridgeUtils.convertToKotlinNetworkRequest(request), keepLocalCopy, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS,
            object : com.zaltavik.shared.asset.AssetManager.AssetLoadedCallback {
                override fun handleSuccess(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
                    // The converted asset goes to the optional callback.
                    callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
                }

                override fun handleFailure(error: com.zaltavik.models.error.OndagoError) {
                    // The converted error goes to the optional callback.
                    callback?.handleFailure(BridgeUtils.convertToJavaError(error))
                }
            }
        )
    }

    /**
     * Listener form of the request overload with an explicit timeout. The five outcomes map onto
     * the callback as in every other listener overload.
     */
    override fun loadAsset(request: NetworkRequest, keepLocalCopy: Boolean, checkLocalCacheBeforeNetworkCall: Boolean, loadFromCacheWhenBadNetworkConnection: Boolean, networkRequestTimeoutDelayInMS: Int): NetworkListener<AssetManager.Asset> {
        return NetworkListener<AssetManager.Asset> { callback ->
            Engine.instance().assetManager.loadAsset(
                    BridgeUtils.convertToKotlinNetworkRequest(request), keepLocalCopy, checkLocalCacheBeforeNetworkCall, loadFromCacheWhenBadNetworkConnection, networkRequestTimeoutDelayInMS
            )
                .onLocal { callback.resolveLocal(BridgeUtils.convertToJavaAsset(it)) }
                .onOnline { callback.resolveOnline(BridgeUtils.convertToJavaAsset(it)) }
                .onLocalNotFound { callback.resolveLocalNotFound() }
                .onTimeout { callback.resolveTimeout() }
                .error { callback.reject(BridgeUtils.convertToJavaError(it)) }
        }
    }

    /**
     * Calls the engine's removeLocalAsset. This is a different engine method from the one
     * deleteLocalAsset calls further down, and this class does not treat the two as the same.
     */
    override fun removeLocalAsset(url: String) {
        Engine.instance().assetManager.removeLocalAsset(url)
    }

    //JSON asset
    override fun saveJSONAssetLocally(url: String, content: JSON?) {
        // If converting the JSON yields null, the ?.let body is skipped. Nothing is saved, and the
        // caller gets no error.
        BridgeUtils.convertToKotlinJSON(content)?.let {
            // Only a non-null converted JSON value reaches the engine, stored under the given url.
            Engine.instance().assetManager.saveJSONAssetLocally(url, it)
        }
    }

    override fun isLocalJSONAssetExists(url: String): Boolean {
        // Asks the engine's JSON check. It is a separate query from isLocalAssetExists, so an
        // asset saved with saveLocalAsset is not necessarily seen here.
        return Engine.instance().assetManager.isLocalJSONAssetExists(url)
    }

    override fun loadLocalJSONAsset(url: String): JSON? {
        // The engine's result is passed through the JSON converter before it is returned. The
        // nullable return type lets a missing or unconvertible result come back as null.
        return BridgeUtils.convertToJavaJSON(Engine.instance().assetManager.loadLocalJSONAsset(url))
    }

    override fun deleteJSONAsset(url: String) {
        // Deletion is delegated unchanged, and no result is reported back.
        Engine.instance().assetManager.deleteJSONAsset(url)
    }

    override fun isLocalAssetExists(url: String): Boolean {
        // Returns the engine's answer for the raw asset store, with no conversion.
        return Engine.instance().assetManager.isLocalAssetExists(url)
    }

    override fun loadLocalAsset(url: String): ByteArray? {
        // Raw bytes come straight from the engine with no copy or conversion here. The result may
        // be null.
        return Engine.instance().assetManager.loadLocalAsset(url)
    }

    override fun loadLocalAssetLastUpdate(url: String): Promise<Long> {
        // The engine's promise is wrapped in the common Promise type through BridgeUtils. The
        // meaning and unit of the Long value are set by the engine.
        return BridgeUtils.convertToJavaPromise(Engine.instance().assetManager.loadLocalAssetLastUpdate(url))
    }

    /**
     * Only bitmaps of this module's GenericBitmapImpl type can be saved. Any other GenericBitmap
     * implementation fails the as? cast and is ignored without error.
     */
    override fun saveBitmapToLocalAsset(url: String, bitmap: GenericBitmap) {
        (bitmap as? GenericBitmapImpl)?.let {
            // Builds a new shared-layer GenericBitmapImpl from the id and the underlying bitmap,
            // so the engine receives its own wrapper type rather than this module's.
            Engine.instance().assetManager.saveBitmapToLocalAsset(
                url, com.zaltavik.shared.mobile.graphics.GenericBitmapImpl(it.id, it.bitmap)
            )
        }
    }

    override fun saveLocalAsset(url: String, content: ByteArray) {
        // The byte array is handed to the engine as is.
        Engine.instance().assetManager.saveLocalAsset(url, content)
    }

    override fun deleteLocalAsset(url: String) {
        // Calls the engine's deleteLocalAsset, a separate method from removeLocalAsset above.
        Engine.instance().assetManager.deleteLocalAsset(url)
    }

    override fun listAllAssetsUrlsWithPrefix(prefix: String): Promise<List<String>> {
        // Prefix matching is done by the engine. Its promise of URL strings is converted to the
        // common Promise type before being returned.
        return BridgeUtils.convertToJavaPromise(Engine.instance().assetManager.listAllAssetsUrlsWithPrefix(prefix))
    }
}
