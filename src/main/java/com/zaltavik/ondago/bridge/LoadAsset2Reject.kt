/*
 * Lets the Java-side network callback stand in for a handler of OndagoError, forwarding each
 * failure to its reject method.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager.Asset as IAsset
import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.zaltavik.models.error.OndagoError

private class LoadAsset2Reject(private val networkListenerCallback: NetworkListener.NetworkListenerCallback<IAsset>) : (OndagoError) -> Unit {

    /**
     * reject receives the result of convertToJavaError rather than the original OndagoError, so
     * the error crosses over in the Java-side form.
     */
    override fun invoke(error: OndagoError) {
        networkListenerCallback.reject(BridgeUtils.convertToJavaError(error))
    }
}
