/*
 * Rejects the network-listener asset callback with the incoming shared OndagoError after
 * BridgeUtils converts it into the Java error type.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

class LoadAssetBranch8RejectHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.reject(BridgeUtils.convertToJavaError(it))
    }
}
