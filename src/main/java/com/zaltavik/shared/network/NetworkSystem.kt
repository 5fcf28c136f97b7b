package com.zaltavik.shared.network

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse

interface NetworkSystem {
    /**
     * Carries no arguments, so a listener must query getConnectionType or
     * isNetworkConnectionAvailable to learn the new state.
     */
    interface NetworkChangeListener {
        fun handleNetworkChanged()
    }

    interface NetworkSystemCallback {
        fun handleSuccess(response: NetworkResponse)
        /**
         * The response is nullable, so a failure can arrive with only an error and no response to
         * inspect.
         */
        fun handleFailure(error: OndagoError, response: NetworkResponse?)
        /**
         * Both counts are Int, so sizes above Int.MAX_VALUE bytes (about 2 GB) cannot be reported
         * exactly.
         */
        fun handleProgress(bytesProcessed: Int, totalBytesToProcess: Int)
    }

    /**
     * The returned type is declared on NetworkManager, not on this interface.
     */
    fun getConnectionType(): NetworkManager.NetworkConnectionType

    /**
     * Gets whether a network connection is available.
     * This allows you to detect if the user has no connection.
     * @return Whether a connection is available.
     */
    fun isNetworkConnectionAvailable(): Boolean

    /**
     * Registers a listener to be notified of network connection change.
     * @param listener New listener to add to notified of network connection change.
     */
    fun addListenerForNetworkConnectionChange(listener: NetworkChangeListener)

    /**
     * Unregisters a listener to no longer be notified of network connection change.
     * @param listener Listener to remove from the notified of network connection change.
     */
    fun removeListenerForNetworkConnectionChange(listener: NetworkChangeListener)

    /**
     * Sends a request to the network layer.
     * @param request The request to be sent.
     * @param callback A callback that will be notified when the request completes or fails.
     */
    fun send(request: NetworkRequest, callback: NetworkSystemCallback?)

    /**
     * Cancels an ongoing network request.
     * @param request The request to cancel.
     */
    fun cancel(request: NetworkRequest)

    // MARK: - Download management.

    /**
     * Gets whether a download is in progress for a given URL.
     * This allows you to confirm if a file is currently being downloaded.
     * @param url the string format of the download URL.
     * @return Whether the download is in progress.
     */
    fun isDownloadInProgress(url: String?): Boolean

    /**
     * Gets whether a download exists locally for a given URL.
     * This allows you to confirm if a file is currently downloaded, but not yet moved to permanent storage.
     * @param url the string format of the download URL.
     * @return Whether the download exists locally.
     */
    fun isTemporaryDownloadFileAvailableLocally(url: String?): Boolean
}
