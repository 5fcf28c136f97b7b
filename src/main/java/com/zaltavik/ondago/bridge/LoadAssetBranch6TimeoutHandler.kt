/*
 * Reports a timeout to the network-listener callback whenever it is invoked with a shared
 * WhatsNext value; that value is ignored, so nothing from it reaches the Java side.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener

class LoadAssetBranch6TimeoutHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (com.zaltavik.models.networkListener.NetworkListener.WhatsNext<com.zaltavik.shared.asset.AssetManager.Asset>) -> Unit {
    override fun invoke(it: com.zaltavik.models.networkListener.NetworkListener.WhatsNext<com.zaltavik.shared.asset.AssetManager.Asset>) {
        callback.resolveTimeout()
    }
}
