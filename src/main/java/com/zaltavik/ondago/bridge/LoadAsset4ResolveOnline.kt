/*
 * Lets the Java-side network callback act as a handler of a shared nullable Asset, reporting it as
 * an online result.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager.Asset as IAsset
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.shared.asset.AssetManager.Asset

private class LoadAsset4ResolveOnline(private val networkListenerCallback: NetworkListener.NetworkListenerCallback<IAsset>) : (Asset?) -> Unit {

    /**
     * The asset is converted to the Java-side type before resolveOnline, and a null is passed to
     * the converter unchanged.
     */
    override fun invoke(asset: Asset?) {
        networkListenerCallback.resolveOnline(BridgeUtils.convertToJavaAsset(asset))
    }
}
