/*
 * Calls resolveTimeout on the network-listener callback whenever invoked with a shared WhatsNext
 * value; the argument is not read, so none of its content reaches Java.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener

class LoadAssetBranch8TimeoutHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (com.zaltavik.models.networkListener.NetworkListener.WhatsNext<com.zaltavik.shared.asset.AssetManager.Asset>) -> Unit {
    override fun invoke(it: com.zaltavik.models.networkListener.NetworkListener.WhatsNext<com.zaltavik.shared.asset.AssetManager.Asset>) {
        callback.resolveTimeout()
    }
}
