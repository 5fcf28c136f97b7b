package com.zaltavik.models.workflow

/**
 * A workflow step (action id and optional branches keyed by the action result) is the same model
 * as the one of the common layer.
 */
typealias WorkflowItem = com.raldelio.ondagocommon.workflow.WorkflowItem
