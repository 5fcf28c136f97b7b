package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.asset.AssetManager as JavaAssetManager
import com.zaltavik.models.error.OndagoError
import com.zaltavik.shared.asset.AssetManager

/**
 * Forwards a shared asset load result to the optional Java callback, converting asset and error.
 */
private class LoadAssetLoaded15(val callback: JavaAssetManager.AssetLoadedCallback?) : AssetManager.AssetLoadedCallback {
    /**
     * Without a Java callback both results are silently dropped; a null asset still reaches the
     * converter.
     */
    override fun handleSuccess(asset: AssetManager.Asset?) {
        callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
    }

    override fun handleFailure(error: OndagoError) {
        callback?.handleFailure(BridgeUtils.convertToJavaError(error))
    }
}
