/*
 * Forwards an online asset result from the shared module to the held Java listener callback via
 * resolveOnline.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.shared.asset.AssetManager as SharedAssetManager

private class LoadAsset14Online(val networkListenerCallback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>) : (SharedAssetManager.Asset?) -> Unit {
    override fun invoke(it: SharedAssetManager.Asset?) {
        // The input may be null and is converted unchanged by convertToJavaAsset before it is
        // delivered.
        networkListenerCallback.resolveOnline(BridgeUtils.convertToJavaAsset(it))
    }
}
