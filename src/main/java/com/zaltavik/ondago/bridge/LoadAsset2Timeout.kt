/*
 * Lets the Java-side network callback act as a timeout handler, reporting each WhatsNext event
 * through resolveTimeout.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager.Asset as IAsset
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.networkListener.NetworkListener.WhatsNext
import com.zaltavik.shared.asset.AssetManager.Asset

private class LoadAsset2Timeout(private val networkListenerCallback: NetworkListener.NetworkListenerCallback<IAsset>) : (WhatsNext<Asset>) -> Unit {

    /**
     * The WhatsNext value is neither read nor forwarded; resolveTimeout takes no arguments, so the
     * callback learns only that a timeout happened.
     */
    override fun invoke(it: WhatsNext<Asset>) {
        networkListenerCallback.resolveTimeout()
    }
}
