/*
 * Handles a shared OndagoError by resolving the network-listener callback as local-not-found; the
 * error is neither converted nor forwarded.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

class LoadAssetBranch6NotFoundHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.resolveLocalNotFound()
    }
}
