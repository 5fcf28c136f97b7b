/*
 * Turns one interaction JSON entry into an Interaction that needs a recognised type, a workflow id
 * and an id; optional params are attached as a string map.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.definition.Interaction.InteractionType

class InteractionsConverter : BaseConverter<Interaction>() {
    companion object {
        const val FIELD_TYPE = "type"
        const val FIELD_WORKFLOW_ID = "workflowId"
        const val FIELD_ID = "id"
        const val FIELD_PARAMS = "params"
    }
    override fun convert(jsonObject: JSONMap): Interaction? {
    var interaction: Interaction?= null
        val interactionType = getString(jsonObject, FIELD_TYPE, null)
        // The type text is uppercased before matching, so case in the JSON does not matter;
        // unknown names become null.
        val type = if (interactionType != null) {
            try {
                InteractionType.valueOf(interactionType.uppercase())
            } catch (e: Exception) {
                null
            }

        } else {
            null
        }
        val workflowId  =  getString(jsonObject, FIELD_WORKFLOW_ID, null)
        val id = getString(jsonObject, FIELD_ID, null)
        // If any of the three required values is missing, the method returns null instead of a
        // partial interaction.
        if(workflowId != null && type != null && id != null){
            interaction = Interaction(type, workflowId, id)
            interaction.params = getStringHashMap(jsonObject, FIELD_PARAMS, null)
        }

        return interaction
    }

    override fun convert(obj: Interaction): JSONMap {
        TODO("Not yet implemented")
    }
}
