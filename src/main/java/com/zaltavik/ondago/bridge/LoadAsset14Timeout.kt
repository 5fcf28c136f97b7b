/*
 * Relays a timeout that the shared side reports with a WhatsNext value to the held Java listener
 * callback via resolveTimeout.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.networkListener.NetworkListener as SharedNetworkListener
import com.zaltavik.shared.asset.AssetManager as SharedAssetManager

private class LoadAsset14Timeout(val networkListenerCallback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>) : (SharedNetworkListener.WhatsNext<SharedAssetManager.Asset>) -> Unit {
    override fun invoke(it: SharedNetworkListener.WhatsNext<SharedAssetManager.Asset>) {
        // The WhatsNext argument is discarded. Only the timeout notice, with no arguments, is
        // passed on.
        networkListenerCallback.resolveTimeout()
    }

}
