/*
 * Configures a workflow action with an Evouala REST service and a token resolver. It also takes a
 * nullable datasource id and a filter made of a field id, a QueryFilterOperator and an untyped
 * value. All of these are held as private properties fixed at construction.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.service.EvoualaRestAPIService
import com.zaltavik.shared.token.TokenResolverImpl

/**
 * Every parameter except the service and the resolver may be null, so an instance can exist
 * without a datasource id or any part of the filter.
 */
class QueryEvoualaDatasourceWorkflowAction(id: String?,
                                           private val evoualaRestAPIService: EvoualaRestAPIService,
                                           private val tokenResolverImpl: TokenResolverImpl,
                                           private val evoualaDatasourceId: Int?,
                                           private val fieldId: String?,
                                           private val operator: EvoualaRestAPIService.QueryFilterOperator?,
                                           private val value: Any?) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        TODO("Not yet implemented")
    }

}
