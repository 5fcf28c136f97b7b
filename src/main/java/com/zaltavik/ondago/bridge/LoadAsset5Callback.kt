package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager.AssetLoadedCallback
import com.zaltavik.models.error.OndagoError
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.asset.AssetManager.Asset

/**
 * Forwards shared asset load results to the Java-side callback, if one is set.
 */
class LoadAsset5Callback(private val callback: AssetLoadedCallback?) : AssetManager.AssetLoadedCallback {

    /**
     * With no Java callback, results are discarded, and ?. also skips the conversion call for the
     * argument.
     */
    override fun handleSuccess(asset: Asset?) {
        callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
    }

    override fun handleFailure(error: OndagoError) {
        callback?.handleFailure(BridgeUtils.convertToJavaError(error))
    }
}
