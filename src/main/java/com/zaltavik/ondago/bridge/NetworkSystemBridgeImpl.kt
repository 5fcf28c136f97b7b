/*
 * Adapts the shared network bridge onto the engine's network system, which uses its own request,
 * response, error and listener types from the com.raldelio.ondagocommon packages. Outgoing
 * requests are copied field by field into that system's request type, and results coming back
 * through its callback are wrapped or rebuilt as the shared types before they reach the caller.
 * Connection-change listeners are wrapped too, and the map of wrappers is the only state the class
 * holds; it lets a later removal find the wrapper that was actually registered. The remaining
 * queries are passed straight through.
 */
package com.zaltavik.ondago.bridge

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.error.OndagoErrors
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.NetworkSystemBridge
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.network.NetworkSystem
import com.zaltavik.shared.network.UrlResolver

class NetworkSystemBridgeImpl : NetworkSystemBridge {
    /**
     * Maps each listener handed in by the client to the wrapper registered with the engine, since
     * the engine only knows the wrapper and removal needs that exact object.
     */
    private val networkConnectionChangeListenersByNewListeners =
            mutableMapOf<NetworkSystem.NetworkChangeListener, com.raldelio.ondagocommon.network.NetworkSystem.NetworkChangeListener>() // Keys are the new listeners added by the client

    override fun send(request: NetworkRequest?, callback: NetworkSystem.NetworkSystemCallback?) {
        // A null request is ignored: nothing is sent and the callback is never called.
        if (request != null) {
            OndagoApplication.sharedInstance().engine.networkSystem().send(convertToOldNetworkRequest(request), object : com.raldelio.ondagocommon.network.NetworkSystem.NetworkSystemCallback{
                override fun handleProgress(bytesProcessed: Int, totalBytesToProcess: Int) {
                    callback?.handleProgress(bytesProcessed, totalBytesToProcess)
                }

                // Responses and errors are converted on each call; a null response still arrives
                // as an empty response object, and a null error arrives as the unknown network
                // error.
                override fun handleSuccess(response: com.raldelio.ondagocommon.network.NetworkResponse?) {
                    callback?.handleSuccess(convertToNewNetworkResponse(response))
                }

                override fun handleFailure(error: com.raldelio.ondagocommon.error.OndagoError?, response: com.raldelio.ondagocommon.network.NetworkResponse?) {
                    callback?.handleFailure(convertToNewOndagoError(error), convertToNewNetworkResponse(response))
                }
            })
        }
    }

    override fun isNetworkConnectionAvailable() = OndagoApplication.sharedInstance().engine.networkSystem().isNetworkConnectionAvailable

    /**
     * The engine's connection type is mapped by constant name, so each name must also exist in
     * NetworkManager.NetworkConnectionType or valueOf throws IllegalArgumentException; a null type
     * maps to UNKNOWN.
     */
    override fun getConnectionType() = if (OndagoApplication.sharedInstance().engine.networkSystem().connectionType != null) NetworkManager.NetworkConnectionType.valueOf(OndagoApplication.sharedInstance().engine.networkSystem().connectionType.toString()) else NetworkManager.NetworkConnectionType.UNKNOWN

    override fun cancel(request: NetworkRequest) {
        OndagoApplication.sharedInstance().engine.networkSystem().cancel(convertToOldNetworkRequest(request))
    }

    override fun isTemporaryDownloadFileAvailableLocally(url: String) = OndagoApplication.sharedInstance().engine.networkSystem().isTemporaryDownloadFileAvailableLocally(url)

    override fun isDownloadInProgress(url: String) = OndagoApplication.sharedInstance().engine.networkSystem().isDownloadInProgress(url)

    override fun addListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener) {
        val newListener = com.raldelio.ondagocommon.network.NetworkSystem.NetworkChangeListener { listener.handleNetworkChanged() }
        networkConnectionChangeListenersByNewListeners[listener] = newListener
        OndagoApplication.sharedInstance().engine.networkSystem().addListenerForNetworkConnectionChange(newListener)
    }

    override fun removeListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener) {
        // Removing a listener that was never added, or was already removed, finds no wrapper and
        // does nothing.
        networkConnectionChangeListenersByNewListeners.remove(listener)?.let {
            OndagoApplication.sharedInstance().engine.networkSystem().removeListenerForNetworkConnectionChange(it)
        }
    }

    private fun convertToOldNetworkRequest(newNetworkRequest: NetworkRequest) : com.raldelio.ondagocommon.network.NetworkRequest {
        // The URL passes through UrlResolver.resolveUrl before the request is created, so the
        // engine receives the resolved form rather than the client's original string.
        val oldNetworkRequest = com.raldelio.ondagocommon.network.NetworkRequest.create(UrlResolver.resolveUrl(newNetworkRequest.url))
        newNetworkRequest.attachments.forEach({ (attachmentName, networkRequestAttachment) -> oldNetworkRequest.withAttachment(com.raldelio.ondagocommon.network.NetworkRequestAttachment(attachmentName, networkRequestAttachment.bytes, networkRequestAttachment.contentType)) })
        // Enum values cross over by name: cache policy through fromString on its string form, and
        // content type, method and priority through valueOf. A null cache policy, content type,
        // display name or priority leaves the matching setter uncalled.
        newNetworkRequest?.cachePolicy?.let { oldNetworkRequest.withCachePolicy(com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.fromString(it.toString())) }
        newNetworkRequest?.getContentType()?.let { oldNetworkRequest.withContentType(com.raldelio.ondagocommon.network.NetworkRequest.ContentType.valueOf(it.toString())) }
        newNetworkRequest?.displayName?.let { oldNetworkRequest.withDisplayName(it) }
        newNetworkRequest.headers.forEach { (headerName, headerContent) ->
            oldNetworkRequest.withHeader(headerName, headerContent)
        }
        // The cache delays and boolean flags are copied unconditionally, overwriting whatever the
        // engine request starts with.
        oldNetworkRequest.withIfMissingInResponseCacheExpirationDelayInSeconds(newNetworkRequest.ifMissingInResponseCacheExpirationDelayInSeconds)
        oldNetworkRequest.withIfMissingInResponseCacheRefreshDelayInSeconds(newNetworkRequest.ifMissingInResponseCacheRefreshDelayInSeconds)
        oldNetworkRequest.withLoadDataInResponse(newNetworkRequest.loadDataInResponse)
        oldNetworkRequest.withMethod(com.raldelio.ondagocommon.network.NetworkRequest.Method.valueOf(newNetworkRequest.getMethod().toString()))
        newNetworkRequest.parameters.forEach { (parameterName, parameterContent) ->
            oldNetworkRequest.withParameter(parameterName, parameterContent)
        }
        oldNetworkRequest.withPinResponseIntoCache(newNetworkRequest.pinResponseIntoCache)
        if (newNetworkRequest.priority != null) oldNetworkRequest.withPriority(com.raldelio.ondagocommon.network.NetworkRequest.Priority.valueOf(newNetworkRequest.priority.toString()))
        oldNetworkRequest.withRetryOnFailOverwritingCache(newNetworkRequest.retryOnFailOverwritingCache)
        oldNetworkRequest.withSaveResponseLocallyForOfflineUse(newNetworkRequest.saveResponseForOfflineUse)
        return oldNetworkRequest
    }

    internal fun convertToNewNetworkResponse(oldNetworkResponse: com.raldelio.ondagocommon.network.NetworkResponse?): NetworkResponse {
        // Wraps rather than copies: the getters read the engine's response on each call, and
        // setFilePath writes through to it.
        return if (oldNetworkResponse != null) {
            object : NetworkResponse(EngineMobile.jsonParser) {
                override fun getHeaders(): MutableMap<String, String>? = oldNetworkResponse.headers
                override fun getData(): ByteArray? = oldNetworkResponse.data

                override fun getFilePath(): String? = oldNetworkResponse.filePath

                override fun setFilePath(filePath: String?) {
                    oldNetworkResponse.filePath = filePath
                }

                override fun getFileInfo(): Any? = oldNetworkResponse.fileInfo
            }
        } else {
            // For a null response every getter returns null and setFilePath does nothing, so
            // callers never receive a null response object.
            object : NetworkResponse(EngineMobile.jsonParser) {
                override fun getHeaders(): MutableMap<String, String>? = null
                override fun getData(): ByteArray? = null
                override fun getFilePath(): String? = null
                override fun setFilePath(filePath: String?) {}
                override fun getFileInfo(): Any? = null
            }
        }
    }

    internal fun convertToNewOndagoError(oldOndagoError: com.raldelio.ondagocommon.error.OndagoError?): OndagoError {
        return if (oldOndagoError != null) {
            // Code, event and detail are copied into a new shared error; a null error becomes
            // OndagoErrors.unknownNetworkError(null).
            OndagoError(oldOndagoError.code, oldOndagoError.event, oldOndagoError.detail)
        } else {
            OndagoErrors.unknownNetworkError(null)
        }
    }
}
