package com.zaltavik.shared.bridge

import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.network.NetworkSystem

/**
 * The NetworkSystemBridge is used to connect the network calls running in the shared library with a
 * networking system running on different targets.
 */
interface NetworkSystemBridge {
    /**
     * Sends a request and replies through the [callback].
     * @param request The request you want to send
     * @param callback The callback called with the result of the request.
     */
    fun send(request: NetworkRequest?, callback: NetworkSystem.NetworkSystemCallback?)

    /**
     * Stops the current request, if it is being executed.
     * @param request The request you want to cancel
     */
    fun cancel(request: NetworkRequest)

    /**
     * Ask the networkClient if there is a network connection available.
     * @return True is there is a network connection available, otherwise false.
     */
    fun isNetworkConnectionAvailable(): Boolean

    /**
     * Returns the network connection type.
     * @return the current network connection type
     */
    fun getConnectionType(): NetworkManager.NetworkConnectionType

    /**
     * Adds a listener for network connection changes
     * @param listener The NetworkChangeListener
     */
    fun addListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener)

    /**
     * Removes a listener for network connection changes
     * @param listener The NetworkChangeListener
     */
    fun removeListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener)

    /**
     * Returns a flag indicating whether the file at the provided [url] is being downloaded or not.
     *
     * @param url the url of the file to be checked
     * @return true if the file is the process of being downloaded
     */
    fun isDownloadInProgress(url: String): Boolean

    /**
     * Returns a flag indicating whether the file at the provided [url] is available locally.
     *
     * @param url the url of the file to be checked
     * @return true if the file is available locally (has already been downloaded)
     */
    fun isTemporaryDownloadFileAvailableLocally(url: String): Boolean
}
