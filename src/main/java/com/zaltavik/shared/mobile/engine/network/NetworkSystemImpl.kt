package com.zaltavik.shared.mobile.engine.network

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.shared.bridge.NetworkSystemBridge
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.network.NetworkSystem

/**
 * The shared network system: every call goes to the platform networking through the bridge.
 */
class NetworkSystemImpl(private val networkSystemBridge: NetworkSystemBridge) : NetworkSystem {

    override fun getConnectionType(): NetworkManager.NetworkConnectionType =
        networkSystemBridge.getConnectionType()

    override fun isNetworkConnectionAvailable(): Boolean =
        networkSystemBridge.isNetworkConnectionAvailable()

    override fun addListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener) {
        networkSystemBridge.addListenerForNetworkConnectionChange(listener)
    }

    override fun removeListenerForNetworkConnectionChange(listener: NetworkSystem.NetworkChangeListener) {
        networkSystemBridge.removeListenerForNetworkConnectionChange(listener)
    }

    /**
     * With no callback the request is still sent and its outcome ignored.
     */
    override fun send(request: NetworkRequest, callback: NetworkSystem.NetworkSystemCallback?) {
        networkSystemBridge.send(request, callback ?: object : NetworkSystem.NetworkSystemCallback {
            override fun handleSuccess(response: NetworkResponse) {}
            override fun handleFailure(error: OndagoError, response: NetworkResponse?) {}
            override fun handleProgress(bytesProcessed: Int, totalBytesToProcess: Int) {}
        })
    }

    override fun cancel(request: NetworkRequest) {
        networkSystemBridge.cancel(request)
    }

    override fun isDownloadInProgress(url: String?): Boolean =
        url != null && networkSystemBridge.isDownloadInProgress(url)

    override fun isTemporaryDownloadFileAvailableLocally(url: String?): Boolean =
        url != null && networkSystemBridge.isTemporaryDownloadFileAvailableLocally(url)
}
