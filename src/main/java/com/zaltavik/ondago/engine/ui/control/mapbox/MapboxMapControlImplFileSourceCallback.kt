/*
 * Implements the offline file source callback with empty handlers, so both success and error are
 * ignored.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.mapbox.mapboxsdk.offline.OfflineManager

class MapboxMapControlImplFileSourceCallback : OfflineManager.FileSourceCallback {
    override fun onSuccess() {

    }

    override fun onError(message: String) {

    }
}
