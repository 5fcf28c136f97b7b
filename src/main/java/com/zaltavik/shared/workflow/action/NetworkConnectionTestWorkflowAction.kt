/*
 * Checks network reachability by sending one request to a fixed ping URL through the engine's
 * network manager, then turns the outcome into one of two string results for the workflow
 * callback. The request carries an apiKey header built from the engine's environment and
 * application configuration. The success callback reports HAS_NETWORK_CONNECTION, the failure
 * callback reports HAS_NO_NETWORK_CONNECTION, and progress updates are ignored.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.service.BaseOndagoAPIService
import com.zaltavik.shared.system.Engine

class NetworkConnectionTestWorkflowAction(id: String?) : WorkflowAction(id) {

    override fun execute(
        context: Map<String, Any?>?,
        previousWorkflowActionResult: Any?,
        callback: WorkflowActionCallback?
    ) {
        val request = NetworkRequest.create("https://api.app-backend.example/ping")
        request.withHeader(
            "apiKey", BaseOndagoAPIService.getAPIKey(Engine.instance().environment, Engine.instance().applicationConfiguration)
        )
        // Skips the local cache so that a stored earlier reply cannot pass for a live connection.
        request.withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
        Engine.instance().networkManager.send(
            request = request,
            callback = object :
                NetworkManager.NetworkManagerCallback {
                override fun handleSuccess(response: NetworkResponse) {
                    // With a null callback the probe is still sent, but its result is dropped.
                    callback?.handleCompleted(HAS_NETWORK_CONNECTION)
                }

                override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                    callback?.handleCompleted(HAS_NO_NETWORK_CONNECTION)
                }

                override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {}

            }
        )
    }

    companion object {
        const val HAS_NETWORK_CONNECTION = "has_network"
        const val HAS_NO_NETWORK_CONNECTION = "has_no_network"
    }

}
