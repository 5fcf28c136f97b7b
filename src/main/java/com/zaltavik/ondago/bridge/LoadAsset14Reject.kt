/*
 * Delivers a failure from the shared side to the held Java listener callback as a rejection.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

private class LoadAsset14Reject(val networkListenerCallback: NetworkListener.NetworkListenerCallback<AssetManager.Asset>) : (OndagoError) -> Unit {
    override fun invoke(it: OndagoError) {
        // The error is first converted into the Java error type the callback expects.
        networkListenerCallback.reject(BridgeUtils.convertToJavaError(it))
    }
}
