/*
 * Turns a JSON map into a WorkflowItem made of an action id and an optional "switch" map. Each
 * switch key holds a nested list of items, and those lists are converted by this same converter,
 * so one item can expand into a tree of branches. Encoding back to JSON throws
 * UnsupportedOperationException.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.workflow.WorkflowItem

class WorkflowItemConverter : BaseConverter<WorkflowItem>() {
    companion object {
        const val FIELD_ACTION_ID = "actionId"
        const val FIELD_SWITCH = "switch"
    }

    override fun convert(obj: WorkflowItem): JSONMap {
        throw UnsupportedOperationException()
    }

    override fun convert(jsonObject: JSONMap): WorkflowItem {
        val actionId = getString(jsonObject, FIELD_ACTION_ID, null)
        // This is read with no default, so an item without "switch" gets a null branch map rather
        // than an empty one.
        val jsonSwitch = jsonObject.getMap(FIELD_SWITCH)
        val okSwitch = jsonSwitch?.let { convertSwitchToWorkflowItem(it) }

        return WorkflowItem(
            actionId,
            okSwitch
        )
    }

    /**
     * Each key whose value is a list is converted by recursing through the list overload of
     * convert, and keys where getList or that conversion yields null are omitted; for example
     * {"ok":[{"actionId":"a"}],"ko":null} gives a map holding only "ok".
     */
    private fun convertSwitchToWorkflowItem(jsonSwitchContent: JSONMap): Map<String, List<WorkflowItem>> {
        val workflowItemMap = mutableMapOf<String, List<WorkflowItem>>()
        jsonSwitchContent.keySet().forEach {
            jsonSwitchContent.getList(it)?.let { jsonWorkflowList ->
                val workflowItemList = convert(jsonWorkflowList)
                if (workflowItemList != null) {
                    workflowItemMap[it] = workflowItemList
                }
            }
        }
        return workflowItemMap
    }
}
