/*
 * Ignores the incoming shared OndagoError and resolves the network-listener callback as
 * local-not-found, without converting or forwarding the error.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

class LoadAssetBranch8NotFoundHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.resolveLocalNotFound()
    }
}
