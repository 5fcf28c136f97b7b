/*
 * Resolves the network-listener callback as a local result, passing the shared asset, which may be
 * null, through BridgeUtils to get the Java asset.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener

class LoadAssetBranch8LocalHandler(
    private val callback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>
) : (com.zaltavik.shared.asset.AssetManager.Asset?) -> Unit {
    override fun invoke(asset: com.zaltavik.shared.asset.AssetManager.Asset?) {
        callback.resolveLocal(BridgeUtils.convertToJavaAsset(asset))
    }
}
