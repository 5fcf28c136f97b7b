/*
 * Workflow step that makes sure a URL's content is in the local asset cache. It first checks
 * whether a cached copy is still fresh. If it is, the step completes at once; otherwise it loads
 * the asset through the injected asset manager and completes or fails with that load's outcome.
 * The result passed on success is always null.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.system.Engine
import kotlinx.datetime.Clock

/**
 * Cache the content of the specified URL
 */
class CacheUrlContentWorkflowAction(
    id: String,
    private val assetManager: AssetManager,
    private val urlToCache: String,
    private val cacheValidityDuration: Long
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        checkIfCacheIsValid(urlToCache, cacheValidityDuration).then {
            if (it == true) {
                callback?.handleCompleted(null)
            } else {
                assetManager.loadAsset(
                    urlToCache,
                    true,
                    true,
                    true,
                    false,
                    false,
                    2000,
                    object : AssetManager.AssetLoadedCallback {
                        override fun handleSuccess(asset: AssetManager.Asset?) {
                            callback?.handleCompleted(null)
                        }

                        override fun handleFailure(error: OndagoError) {
                            callback?.handleFailure(error)
                        }
                    }
                )
            }
        }
    }

    private fun checkIfCacheIsValid(urlToCache: String, cacheValidityDuration: Long) : Promise<Boolean> {
        // A zero validity duration means the cache is never treated as valid, so the URL is always
        // reloaded.
        return Promise { callback ->
            if (cacheValidityDuration == 0L) {
                callback.resolve(false)
            } else {
                val assetManager = Engine.instance().assetManager
                val assetRequestId = assetManager.buildAssetRequestIdFromUrl(urlToCache)
                // A missing local asset and an unknown last-update time are both treated as stale.
                if (assetManager.isLocalAssetExists(assetRequestId)) {
                    assetManager.loadLocalAssetLastUpdate(assetRequestId).then { lastUpdate ->
                        if (lastUpdate != null) {
                            // Freshness compares the local copy's age in milliseconds with the
                            // duration. For example, with a duration of 5000, a copy updated 3000
                            // ms ago resolves true and one updated 6000 ms ago resolves false.
                            val deltaTime = Clock.System.now().toEpochMilliseconds() - lastUpdate
                            callback.resolve(deltaTime <= cacheValidityDuration)
                        } else {
                            callback.resolve(false)
                        }
                    }
                } else {
                    callback.resolve(false)
                }
            }
        }
    }
}
