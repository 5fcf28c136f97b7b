/*
 * Builds a Workflow from a JSON map, and does not support the reverse direction. The "actions"
 * list goes through a WorkflowActionConverter that is wired to services taken from
 * Engine.instance(). The "initializationFlow" and "executionFlow" lists each go through a
 * WorkflowItemConverter. The id, format version, mapped action id and icon are then set on the new
 * object. setupContext passes its identifiers only to the action converter, and nothing here
 * checks whether it was called before convert.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.workflow.Workflow

class WorkflowConverter : BaseConverter<Workflow>() {
    /**
     * These are the JSON keys read by convert; FIELD_ICON_URL reads the key "icon".
     */
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_FORMAT_VERSION = "formatVersion"
        const val FIELD_MAPPED_ACTION_ID = "mappedActionId"
        const val FIELD_ICON_URL = "icon"
        const val FIELD_ACTIONS = "actions"
        const val FIELD_INITIALIZATION_FLOW = "initializationFlow"
        const val FIELD_EXECUTION_FLOW = "executionFlow"
    }

    /**
     * The action converter is created once, when each WorkflowConverter is constructed, so all
     * sixteen Engine.instance() lookups happen at that moment and not on each convert.
     */
    private val actionConverter = WorkflowActionConverter(
        Engine.instance().navigationManager,
        Engine.instance().interAppManager,
        Engine.instance().accessCodeManager,
        Engine.instance().shareInformationManager,
        Engine.instance().resourceManager,
        Engine.instance().alertManager,
        Engine.instance().mapObjectService,
        Engine.instance().authenticationManager,
        Engine.instance().gpsManager,
        Engine.instance().networkManager,
        Engine.instance().environment,
        Engine.instance().applicationConfiguration,
        Engine.instance().gpsTracker,
        Engine.instance().genericBitmapFactory,
        Engine.instance().evoualaRestAPIService,
        Engine.instance().tokenResolverImpl
    )
    private val workflowItemConverter = WorkflowItemConverter()

    fun setupContext(
        publisherId: String,
        bundleId: String,
        mapId: String
    ) {
        // Only the action converter receives this context; workflowItemConverter is never given
        // one.
        actionConverter.setupContext(
            publisherId,
            bundleId,
            mapId
        )
    }

    override fun convert(obj: Workflow): JSONMap {
        // Conversion is one way, so encoding a Workflow back to JSON always throws
        // UnsupportedOperationException.
        throw UnsupportedOperationException()
    }

    override fun convert(jsonObject: JSONMap): Workflow {
        // The result is handled as nullable, so a null list leaves actions null, while an empty
        // list gives an empty action list.
        val actionsJson = getList(jsonObject, FIELD_ACTIONS, SimpleJSONList())
        val actions = actionsJson?.let {
            // Null entries from the action converter are dropped, so the action list can be
            // shorter than the JSON array; if the converter returns null for the whole list,
            // actions stays null.
            actionConverter.convert(it)?.filterNotNull()
        }

        val initializationFlowJson = getList(jsonObject, FIELD_INITIALIZATION_FLOW, SimpleJSONList())
        // The same item converter serves both flows, so each flow becomes a list of WorkflowItem
        // trees.
        val initializationFlow = initializationFlowJson?.let { workflowItemConverter.convert(it) }

        val executionFlowJson = getList(jsonObject, FIELD_EXECUTION_FLOW, SimpleJSONList())
        val executionFlow = executionFlowJson?.let { workflowItemConverter.convert(it) }

        return Workflow(
            actions,
            initializationFlow,
            executionFlow
        ).apply {
            // These fields are set after construction; a missing id, mapped action id or icon
            // stays null, and a missing formatVersion becomes 0.
            id = getString(jsonObject, FIELD_ID, null)
            formatVersion = getInt(jsonObject, FIELD_FORMAT_VERSION, 0)
            mappedToActionId = getString(jsonObject, FIELD_MAPPED_ACTION_ID, null)
            iconUrl = getString(jsonObject, FIELD_ICON_URL, null)
        }
    }
}
