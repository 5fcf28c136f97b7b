/*
 * Converts a DatasourceFieldMapping, including its list of choices, to and from a JSONMap. Reading
 * parses type and reserved field from upper-cased text into enums, reads booleans with per-key
 * defaults, and builds choices through getChoices. Writing lower-cases the enum names and omits
 * each boolean that equals its read default, so those keys read back unchanged.
 * DatasourceConverter passes its fieldsMapping list to an instance of this class.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.datasource.DatasourceFieldMapping

class DatasourceFieldMappingConverter : BaseConverter<DatasourceFieldMapping>() {

    companion object {
        const val FIELD_ID: String = "id"
        const val FIELD_TYPE: String = "type"
        const val FIELD_RESERVED_ID: String = "reservedfield"
        const val FIELD_REQUIRED: String = "required"
        const val FIELD_EDITABLE: String = "editable"
        const val FIELD_HIDDEN: String = "hidden"
        const val FIELD_LABEL: String = "label"
        const val FIELD_VALUE: String = "value"
        const val FIELD_DEFAULT_VALUE: String = "defaultvalue"
        const val FIELD_CHOICES: String = "choices"
        const val FIELD_ROW_DIVIDER: String = "rowdividervisible"
    }

    override fun convert(jsonObject: JSONMap): DatasourceFieldMapping {
        val fieldMapping = DatasourceFieldMapping()
        fieldMapping.id = getString(jsonObject, FIELD_ID, null)
        // A missing type defaults to STRING. A present but unknown name is not caught here, so
        // valueOf throws IllegalArgumentException out of convert. The write side's "string"
        // becomes "STRING" and maps back to Type.STRING.
        fieldMapping.type = DatasourceFieldMapping.Type.valueOf(getString(jsonObject, FIELD_TYPE, DatasourceFieldMapping.Type.STRING.toString())!!.uppercase())
        // Uses the same rule with NORMAL as the default: "normal" from the write side maps back to
        // ReservedField.NORMAL.
        fieldMapping.reservedField = DatasourceFieldMapping.ReservedField.valueOf(getString(jsonObject, FIELD_RESERVED_ID, DatasourceFieldMapping.ReservedField.NORMAL.toString())!!.uppercase())
        // The defaults here (false, true, false, and true for the row divider) are mirrored by the
        // write side, which emits only the opposite value.
        fieldMapping.isRequired = getBoolean(jsonObject, FIELD_REQUIRED, false)
        fieldMapping.isEditable = getBoolean(jsonObject, FIELD_EDITABLE, true)
        fieldMapping.isHidden = getBoolean(jsonObject, FIELD_HIDDEN, false)
        fieldMapping.label = getStringMultiValue(jsonObject, FIELD_LABEL, null)
        fieldMapping.value = getStringMultiValue(jsonObject, FIELD_VALUE, null)
        fieldMapping.defaultValue = getStringMultiValue(jsonObject, FIELD_DEFAULT_VALUE, null)
        // This is null when the key is absent, and the write side then skips the key.
        fieldMapping.choices = getChoices(jsonObject, FIELD_CHOICES)
        fieldMapping.isRowDividerVisible = getBoolean(jsonObject, FIELD_ROW_DIVIDER, true)
        return fieldMapping
    }

    override fun convert(obj: DatasourceFieldMapping): JSONMap {
        val jsonObject = SimpleJSONMap()
        if (obj.id != null) {
            jsonObject.put(FIELD_ID, obj.id)
        }
        if (obj.type != null) {
            // Lower-cased on write; the read side upper-cases again before valueOf.
            jsonObject.put(FIELD_TYPE, obj.type.toString().lowercase())
        }
        if (obj.reservedField != null) {
            jsonObject.put(FIELD_RESERVED_ID, obj.reservedField.toString().lowercase())
        }
        if (obj.isRequired) {
            jsonObject.put(FIELD_REQUIRED, obj.isRequired)
        }
        if (!obj.isEditable) {
            jsonObject.put(FIELD_EDITABLE, obj.isEditable)
        }
        if (obj.isHidden) {
            jsonObject.put(FIELD_HIDDEN, obj.isHidden)
        }
        if (obj.label != null) {
            jsonObject.put(FIELD_LABEL, obj.label?.toJSONMap())
        }
        if (obj.value != null) {
            jsonObject.put(FIELD_VALUE, obj.value?.toJSONMap())
        }
        if (obj.defaultValue != null) {
            jsonObject.put(FIELD_DEFAULT_VALUE, obj.defaultValue?.toJSONMap())
        }
        if (obj.choices != null) {
            jsonObject.put(FIELD_CHOICES, obj.choices?.toJSONArray())
        }
        if (!obj.isRowDividerVisible)
            jsonObject.put(FIELD_ROW_DIVIDER, obj.isRowDividerVisible)
        return jsonObject
    }

    /**
     * Returns null when the key is absent and an empty Choices for an empty array. Each element
     * must be a map, and its id, description, label and value are read the same way as for the
     * field itself, then added in array order.
     */
    private fun getChoices(json: JSONMap, fieldName: String): DatasourceFieldMapping.Choices? =
            json.getList(fieldName)?.let { jsonArray ->
                val choices = DatasourceFieldMapping.Choices()
                for (i in 0 until jsonArray.size()) {
                    val choice = DatasourceFieldMapping.Choice()
                    choice.id = getString(jsonArray.getMap(i), "id", null)
                    choice.description = getStringMultiValue(jsonArray.getMap(i), "description", null)
                    choice.label = getStringMultiValue(jsonArray.getMap(i), "label", null)
                    choice.value = getStringMultiValue(jsonArray.getMap(i), "value", null)
                    choices.addChoice(choice)
                }
                choices
            }
}
