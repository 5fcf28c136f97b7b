package com.zaltavik.ondago.bridge

import com.zaltavik.models.error.OndagoError
import com.zaltavik.shared.asset.AssetManager

/**
 * Receives shared-API asset results and forwards them, converted, to an optional Java AssetLoadedCallback.
 */
class AssetLoadedCallbackForwarderA(
    private val callback: com.raldelio.ondagocommon.asset.AssetManager.AssetLoadedCallback?
) : AssetManager.AssetLoadedCallback {
    /**
     * With a null callback both results are silently dropped; a null asset is still handed to the
     * converter.
     */
    override fun handleSuccess(asset: AssetManager.Asset?) {
        callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
    }

    override fun handleFailure(error: OndagoError) {
        callback?.handleFailure(BridgeUtils.convertToJavaError(error))
    }
}
