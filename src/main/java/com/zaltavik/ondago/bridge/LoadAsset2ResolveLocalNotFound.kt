/*
 * Turns a handler of OndagoError into a signal to the Java-side callback that the asset was not
 * found locally.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager.Asset as IAsset
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

private class LoadAsset2ResolveLocalNotFound(private val networkListenerCallback: NetworkListener.NetworkListenerCallback<IAsset>) : (OndagoError) -> Unit {

    /**
     * The error argument is dropped: resolveLocalNotFound takes nothing, so only the fact of the
     * failure reaches the callback.
     */
    override fun invoke(error: OndagoError) {
        networkListenerCallback.resolveLocalNotFound()
    }
}
