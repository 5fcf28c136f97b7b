/*
 * Describes one datasource field with nullable descriptive values, three display flags and an
 * optional Choices list, and compares by value throughout: DatasourceFieldMapping.equals delegates
 * to Choices.equals, which compares the ordered Choice lists, whose elements compare all four of
 * their fields. Choices is filled only through addChoice and turned into JSON by toJSONArray,
 * where localized texts go through MultiValue.toJSONMap.
 */
package com.zaltavik.models.map.datasource

import com.zaltavik.models.MultiValue
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap

/**
 * Matches one field of a datasource to the data model: its type, role, label, value and the
 * choices offered for it.
 */
class DatasourceFieldMapping {
    var id: String? = null
    var type: Type? = null
    var reservedField: ReservedField? = null
    /**
     * A new mapping starts optional, editable, visible and, below, with its row divider shown;
     * equals and hashCode include these flags, so changing one makes two otherwise equal mappings
     * differ.
     */
    var isRequired: Boolean = false
    var isEditable: Boolean = true
    var isHidden: Boolean = false
    var label: MultiValue<String>? = null
    var value: MultiValue<String>? = null
    var defaultValue: MultiValue<String>? = null
    var choices: Choices? = null
    var isRowDividerVisible: Boolean = true

    enum class Type {
        STRING,
        IMAGES
    }

    enum class ReservedField {
        NORMAL,
        ID,
        COPIED_DATA_FEEDBACK
    }

    /**
     * One value that can be picked for the field.
     */
    class Choice {
        var id: String? = null
        var description: MultiValue<String>? = null
        var label: MultiValue<String>? = null
        var value: MultiValue<String>? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Comparing javaClass makes an instance of a subclass never equal to a plain Choice,
            // even with the same four fields.
            if (javaClass != other?.javaClass) return false

            other as Choice

            if (id != other.id) return false
            if (description != other.description) return false
            if (label != other.label) return false
            if (value != other.value) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (description?.hashCode() ?: 0)
            result = 31 * result + (label?.hashCode() ?: 0)
            result = 31 * result + (value?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * The choices of a field, in the order they were added.
     */
    class Choices {
        /**
         * Kept private so addChoice is the only way in; duplicates are kept and nothing removes
         * entries.
         */
        private val choices = mutableListOf<Choice>()

        fun addChoice(choice: Choice) {
            choices.add(choice)
        }

        /**
         * One map per choice with "id", "description", "label" and "value" keys; missing values
         * are left out.
         */
        fun toJSONArray(): JSONList {
            val jsonArray = SimpleJSONList()
            // An empty Choices gives an empty list, and a choice with every field null still adds
            // an empty map, so the list has one entry per choice: two choices where the second has
            // only id b give [{...}, {"id": "b"}].
            choices.forEach { choice ->
                val jsonChoice = SimpleJSONMap()
                choice.id?.let { jsonChoice.put("id", it) }
                choice.description?.let { jsonChoice.put("description", it.toJSONMap()) }
                choice.label?.let { jsonChoice.put("label", it.toJSONMap()) }
                choice.value?.let { jsonChoice.put("value", it.toJSONMap()) }
                jsonArray.add(jsonChoice)
            }
            return jsonArray
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Choices

            // List equality is ordered: choices added as a, b are not equal to choices added as b,
            // a.
            return choices == other.choices
        }

        override fun hashCode(): Int {
            return choices.hashCode()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DatasourceFieldMapping

        if (id != other.id) return false
        if (type != other.type) return false
        if (reservedField != other.reservedField) return false
        if (isRequired != other.isRequired) return false
        if (isEditable != other.isEditable) return false
        if (isHidden != other.isHidden) return false
        if (label != other.label) return false
        if (value != other.value) return false
        if (defaultValue != other.defaultValue) return false
        if (choices != other.choices) return false
        if (isRowDividerVisible != other.isRowDividerVisible) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (reservedField?.hashCode() ?: 0)
        // Boolean hash codes are 1231 for true and 1237 for false, so each flag still moves the
        // hash.
        result = 31 * result + isRequired.hashCode()
        result = 31 * result + isEditable.hashCode()
        result = 31 * result + isHidden.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (defaultValue?.hashCode() ?: 0)
        result = 31 * result + (choices?.hashCode() ?: 0)
        result = 31 * result + isRowDividerVisible.hashCode()
        return result
    }
}
