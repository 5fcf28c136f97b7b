package com.zaltavik.ondago.bridge

import com.zaltavik.models.error.OndagoError
import com.zaltavik.shared.asset.AssetManager

/**
 * Receives shared-API asset results and forwards them, converted, to an optional Java AssetLoadedCallback.
 */
class AssetLoadedCallbackForwarderB(
    private val callback: com.raldelio.ondagocommon.asset.AssetManager.AssetLoadedCallback?
) : AssetManager.AssetLoadedCallback {
    /**
     * Both methods do nothing when callback is null; the asset, possibly null, is converted before
     * forwarding.
     */
    override fun handleSuccess(asset: AssetManager.Asset?) {
        callback?.handleSuccess(BridgeUtils.convertToJavaAsset(asset))
    }

    override fun handleFailure(error: OndagoError) {
        callback?.handleFailure(BridgeUtils.convertToJavaError(error))
    }
}
