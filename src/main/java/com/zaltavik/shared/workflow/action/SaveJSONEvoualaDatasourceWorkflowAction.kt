/*
 * Configures a workflow action with an Evouala REST service, a datasource id, a server string and
 * two offline-storage flags, all fixed at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.service.EvoualaRestAPIService

class SaveJSONEvoualaDatasourceWorkflowAction(
    id: String,
    private val evoualaRestAPIService: EvoualaRestAPIService,
    private val evoualaDatasourceId: Int,
    private val evoualaServer: String,
    private val saveToOfflineStorage: Boolean,
    private val asyncSaveToOfflineStorage: Boolean
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented - needed EvoualaRestAPIService")
    }

}
