/*
 * Converts an EvoualaTypeMapping to and from a JSONMap with five keys: four optional strings and
 * one boolean. Each string is read with a null default and written only when it is set.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.EvoualaTypeMapping
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

class EvoualaTypeMappingConverter : BaseConverter<EvoualaTypeMapping>() {
    companion object {
        const val FIELD_TYPE = "type"
        const val FIELD_STYLE_ID = "styleId"
        const val FIELD_SELECTED_STYLE_ID = "selectedStyleId"
        const val FIELD_CONTAINING_LAYER_ID = "containingLayerId"
        const val FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE = "canApplyStatusDefaultStyle"
    }

    override fun convert(jsonObject: JSONMap): EvoualaTypeMapping {
        val evoualaTypeMapping = EvoualaTypeMapping()
        evoualaTypeMapping.evoualaType = getString(jsonObject, FIELD_TYPE, null)
        evoualaTypeMapping.styleId = getString(jsonObject, FIELD_STYLE_ID, null)
        evoualaTypeMapping.selectedStyleId = getString(jsonObject, FIELD_SELECTED_STYLE_ID, null)
        evoualaTypeMapping.containingLayerId = getString(jsonObject, FIELD_CONTAINING_LAYER_ID, null)
        // Defaults to true when absent. The write side always emits this key, so a mapping written
        // here never relies on this default.
        evoualaTypeMapping.canApplyStatusDefaultStyle = getBoolean(jsonObject, FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE, true)
        return evoualaTypeMapping
    }

    override fun convert(obj: EvoualaTypeMapping): JSONMap {
        val jsonObject = SimpleJSONMap()
        if (obj.evoualaType != null) {
            jsonObject.put(FIELD_TYPE, obj.evoualaType)
        }
        if (obj.styleId != null) {
            jsonObject.put(FIELD_STYLE_ID, obj.styleId)
        }
        if (obj.selectedStyleId != null) {
            jsonObject.put(FIELD_SELECTED_STYLE_ID, obj.selectedStyleId)
        }
        if (obj.containingLayerId != null) {
            jsonObject.put(FIELD_CONTAINING_LAYER_ID, obj.containingLayerId)
        }
        // Written in every case, whether true or false, unlike the strings above.
        jsonObject.put(FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE, obj.canApplyStatusDefaultStyle)
        return jsonObject
    }
}
