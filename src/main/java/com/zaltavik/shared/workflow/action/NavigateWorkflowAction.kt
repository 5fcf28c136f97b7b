/*
 * Workflow step that fills tokens in a configured URL from the workflow context and then navigates
 * to the result.
 */
package com.zaltavik.shared.workflow.action

import com.zaltavik.models.token.JSONMapTokenDataObject
import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.navigation.NavigationManager
import com.zaltavik.shared.token.TokenResolverImpl

/**
 * Navigate to an URL
 */
class NavigateWorkflowAction(
    id: String?,
    private val navigationManager: NavigationManager,
    val url: String?,
    private val tokenResolverImpl: TokenResolverImpl
) : WorkflowAction(id) {

    override fun execute(context: Map<String, Any?>?, previousWorkflowActionResult: Any?, callback: WorkflowActionCallback?) {
        val resolvedContext: TokenDataObject? = context?.let { JSONMapTokenDataObject(it) }
        // Navigation is skipped if the URL is null or token resolution returns null; a null
        // context is passed to the resolver as null.
        url?.let { tokenResolverImpl.resolveTextTokens(resolvedContext, it) }?.let { resolvedUrl ->
            navigationManager.navigateToURL(resolvedUrl, false)
        }
        // Completion is reported with null in every case, whether or not navigation happened.
        callback?.handleCompleted(null)
    }

}
