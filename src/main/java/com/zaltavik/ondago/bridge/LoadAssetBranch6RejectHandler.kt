/*
 * Rejects the network-listener asset callback with the shared OndagoError, converted to its Java
 * form through BridgeUtils before it is passed on.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

class LoadAssetBranch6RejectHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        callback.reject(BridgeUtils.convertToJavaError(it))
    }
}
