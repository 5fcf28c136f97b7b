/*
 * Maps an error from the shared side to a local not-found resolution on the held Java listener
 * callback.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

private class LoadAsset12NotFound(val networkListenerCallback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        // The incoming error is dropped, and only the not-found signal is sent.
        networkListenerCallback.resolveLocalNotFound()
    }
}
