/*
 * Flattens a JSON map or list into a flat list of field values keyed by dotted paths, and rebuilds
 * a nested JSON tree from such a list. The fromJSON functions walk the tree. In deep mode they
 * recurse into every nested container and build ids such as "a.b.0". Otherwise they store each
 * nested container as a compact string, tagged "JSONMap" or "JSONList". toJSONMap and toJSONList
 * both go through internalToJSON, which re-parses those tagged strings and recreates the
 * intermediate containers. id, dirty, deleted and lastUpdateTimestamp are carried alongside the
 * field values and all take part in equality and hashing.
 */
package com.zaltavik.shared.offline

import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONParser
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.utils.areValuesEqual

class OfflineRecord() {

    // region Fields and Properties

    var id: String? = null
    var dirty: Boolean = false
    var deleted: Boolean = false
    var lastUpdateTimestamp: Long = 0
    /**
     * Assigning copies the given elements into the existing list instead of replacing it, so any
     * reference already held to fieldValues sees the new contents.
     */
    var fieldValues: MutableList<OfflineRecordFieldValue> = mutableListOf()
        set(value) {
            fieldValues.clear()
            fieldValues.addAll(value)
        }

    // endregion

    // region Lifecycle

    constructor(id: String, fieldValues: List<OfflineRecordFieldValue> ) : this() {
        this.id = id
        this.fieldValues.addAll(fieldValues)
    }

    constructor(id: String, fieldValues: List<OfflineRecordFieldValue>, dirty: Boolean, deleted: Boolean) : this() {
        this.id = id
        this.fieldValues.addAll(fieldValues)
        this.dirty = dirty
        this.deleted = deleted
    }

    // endregion

    // region From and to JSON

    fun toJSONMap(jsonParser: JSONParser): JSONMap? =
            if (fieldValues.size > 0) {
                val json = internalToJSON(jsonParser)
                if (json is JSONMap) json else null
            } else {
                null
            }

    /**
     * Mirror of toJSONMap: returns null unless the first field id makes the root a list.
     */
    fun toJSONList(jsonParser: JSONParser): JSONList? =
            if (fieldValues.size > 0) {
                val json = internalToJSON(jsonParser)
                if (json is JSONList) json else null
            } else {
                null
            }

    /**
     * The first field value alone fixes the root type. Each value is then placed by its dotted
     * path, and values tagged "JSONMap" or "JSONList" that are held as strings are parsed back
     * through jsonParser. Example: "a.b"=1 and "a.c"=2 give a map root, then a map under "a"
     * holding b=1 and c=2.
     */
    private fun internalToJSON(jsonParser: JSONParser): JSON? {
        val fieldValues = this.fieldValues
        if (fieldValues.isNotEmpty()) {
            val res: JSON = if (isListRecord()) SimpleJSONList() else SimpleJSONMap()
            fieldValues.forEach {
                val fieldId = it.fieldId
                val value: Any? =
                        when (it.fieldType) {
                            "JSONMap" -> it.value.let { v -> if (v is String) jsonParser.parseObject(v) else v }
                            "JSONList" -> it.value.let { v -> if (v is String) jsonParser.parseArray(v) else v }
                            else -> it.value
                        }

                if (fieldId.contains(".")) {
                    // Walk the dotted path, creating intermediate maps or lists as needed
                    var curJSON: JSON? = res
                    // Dropping trailing empty segments makes "a.b." walk the same path as "a.b".
                    val fieldIds: Array<String> = fieldId.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    // Only the segments before the last one are walked here; the last segment
                    // names the slot that receives the value.
                    for (i in 0 until fieldIds.size - 1) {
                        val fieldId_i = fieldIds[i]

                        val tmpJSON: Any? = if (curJSON is JSONMap) {
                            curJSON.get(fieldId_i)
                        } else {
                            // Every segment reached under a list must be an integer; toInt throws
                            // NumberFormatException otherwise.
                            val index = fieldId_i.toInt()
                            (curJSON as JSONList).run {
                                // An index at or beyond the current size yields null, so a new
                                // container is appended at the end instead of being placed at that
                                // index. For example, "items.0.name" on an empty record creates a
                                // list under "items" and appends a map to it.
                                if (index < size()) get(fieldId_i.toInt()) else null
                            }
                        }

                        when (tmpJSON) {
                            null -> {
                                // The kind of the next segment decides the new container:
                                // "items.0" creates a list, while "a.b" creates a map.
                                if (isNumeric(fieldIds[i + 1])) {
                                    val tmp = SimpleJSONList()
                                    when (curJSON) {
                                        is JSONMap -> curJSON.put(fieldIds[i], tmp)
                                        is JSONList -> curJSON.add(tmp)
                                    }
                                    curJSON = tmp
                                } else {
                                    val tmp = SimpleJSONMap()
                                    when (curJSON) {
                                        is JSONMap -> curJSON.put(fieldIds[i], tmp)
                                        is JSONList -> curJSON.add(tmp)
                                    }
                                    curJSON = tmp
                                }
                            }

                            is JSONMap -> curJSON = tmpJSON
                            is JSONList -> curJSON = tmpJSON
                        }
                    }

                    // In a list the final segment is ignored and the value is appended, so element
                    // order follows the order of fieldValues.
                    when (curJSON) {
                        is JSONMap ->
                            curJSON[fieldIds[fieldIds.size - 1]] = value

                        is JSONList ->
                            curJSON.add(value)
                    }
                } else {
                    // At a list root the field id is not used and values are appended in list
                    // order.
                    when (res) {
                        is JSONMap -> res[it.fieldId] = value
                        is JSONList -> res.add(value)
                    }
                }
            }

            return res
        }

        return null
    }

    /**
     * Uses Int parsing, so "-1" counts as numeric while "1.5" and numbers outside the Int range do
     * not.
     */
    private fun isNumeric(string: String): Boolean {
        var isNumeric = false
        try {
            string.toInt()
            isNumeric = true
        } catch (e: NumberFormatException) {
        }
        return isNumeric
    }

    /**
     * Only the first field id's leading segment is checked: "3" or "3.name" marks a list record,
     * and "name.3" does not.
     */
    private fun isListRecord(): Boolean {
        var isList = false

        val fieldValue = if (fieldValues.isEmpty()) null else fieldValues[0]
        if (fieldValue != null) {
            val fieldId = fieldValue.fieldId
            isList = if (fieldId.contains(".")) {
                val fieldIdParts = fieldId.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                isNumeric(fieldIdParts.toTypedArray()[0])
            } else {
                isNumeric(fieldId)
            }
        }

        return isList
    }

    // endregion

    // region FieldValues

    fun addFieldValue(fieldValue: OfflineRecordFieldValue) {
        this.fieldValues.add(fieldValue)
    }

    /**
     * The type tag comes from the runtime class of value; an Int, for instance, is tagged
     * "variant".
     */
    fun addFieldValue(fieldId: String, value: Any) {
        val valueType = determineValueType(value)
        addFieldValue(fieldId, valueType, value)
    }

    fun addFieldValue(fieldId: String, type: String, value: Any?) {
        addFieldValue(OfflineRecordFieldValue(fieldId, type, value))
    }

    /**
     * The first matching field wins. A null stored value, or a value for which the as? cast yields
     * null, returns defaultValue.
     */
    fun <T> getFieldValue(fieldId: String, defaultValue: T): T {
        var res: T = defaultValue
        for (fv in fieldValues) {
            if (fv.fieldId.areValuesEqual(fieldId)) {
                @Suppress("Unchecked_cast")
                res = if (fv.value != null) fv.value as? T ?: defaultValue else defaultValue
                break
            }
        }

        return res
    }

    /**
     * Matching uses areValuesEqual, the same comparison as getFieldValue and removeFieldValue, so
     * all three agree on which field an id refers to.
     */
    fun hasFieldValue(fieldId: String?): Boolean {
        for (fv in fieldValues) {
            if (fv.fieldId.areValuesEqual(fieldId))
                return true
        }

        return false
    }

    /**
     * Only the first match is removed. Breaking right after remove also stops the loop from
     * advancing an iterator over a list that has just changed.
     */
    fun removeFieldValue(fieldId: String?) {
        for (fv in fieldValues) {
            if (fv.fieldId.areValuesEqual(fieldId)) {
                fieldValues.remove(fv)
                break
            }
        }
    }

    // endregion

    // region Third-party

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OfflineRecord

        if (id != other.id) return false
        if (dirty != other.dirty) return false
        if (deleted != other.deleted) return false
        if (lastUpdateTimestamp != other.lastUpdateTimestamp) return false
        // The lists compare element by element through OfflineRecordFieldValue.equals, so records
        // whose fields are in a different order are not equal.
        if (fieldValues != other.fieldValues) return false

        return true
    }

    /**
     * Hashes the same five properties that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + dirty.hashCode()
        result = 31 * result + deleted.hashCode()
        result = 31 * result + lastUpdateTimestamp.hashCode()
        result = 31 * result + fieldValues.hashCode()
        return result
    }

    override fun toString(): String =
            "OfflineRecord{id='$id', isDirty=$dirty, isDeleted=$deleted, lastUpdateTimestamp=$lastUpdateTimestamp, fieldValues=$fieldValues}"

    // endregion

    companion object {
        /**
         * Any JSON that is neither a map nor a list yields null.
         */
        fun fromJSON(json: JSON, deep: Boolean): OfflineRecord? =
                when (json) {
                    is JSONMap -> fromJSONMap(json, deep)
                    is JSONList -> fromJSONList(json, deep)
                    else -> null
                }

        /**
         * The id from the arguments replaces whatever the parse produced; the result is still null
         * for non-container JSON.
         */
        fun fromJSON(id: String, json: JSON, deep: Boolean): OfflineRecord? {
            return fromJSON(json, deep)?.apply {
                this.id = id
            }
        }

        fun fromJSONMap(json: JSONMap, deep: Boolean): OfflineRecord =
                OfflineRecord().apply {
                    internalFromJSONMap(json, this, "", deep)
                }

        fun fromJSONList(json: JSONList, deep: Boolean): OfflineRecord =
                OfflineRecord().apply {
                    internalFromJSONList(json, this, "", deep)
                }

        /**
         * Builds a new list with new OfflineRecordFieldValue objects, so editing the copy's list
         * leaves the source's list unchanged. The value objects themselves are passed through by
         * reference.
         */
        fun fromOfflineRecord(record: OfflineRecord): OfflineRecord {
            return OfflineRecord().apply {
                id = record.id
                deleted = record.deleted
                dirty = record.dirty
                lastUpdateTimestamp = record.lastUpdateTimestamp
                fieldValues = mutableListOf<OfflineRecordFieldValue>().apply {
                    record.fieldValues.forEach {
                        add(OfflineRecordFieldValue(it.fieldId, it.fieldType, it.value))
                    }
                }
            }
        }

        /**
         * These tags are what internalToJSON checks; only "JSONMap" and "JSONList" trigger
         * re-parsing of string values.
         */
        private fun determineValueType(value: Any?): String =
                when {
                    value is String -> "string"
                    value is Double -> "double"
                    value is Long -> "long"
                    value is JSONMap -> "JSONMap"
                    value is JSONList -> "JSONList"
                    else -> "variant"
                }

        /**
         * In deep mode nested containers recurse with the key plus "." as prefix, so {"a":{"b":1}}
         * yields "a.b"=1. An empty nested container adds no field at all and so is absent when the
         * tree is rebuilt.
         */
        private fun internalFromJSONMap(json: JSONMap, record: OfflineRecord, fieldIdPrefix: String, deep: Boolean) {
            val it = json.keySet().iterator()
            while (it.hasNext()) {
                val key = it.next()

                when (val value = json.get(key)) {
                    is JSONMap -> {
                        if (deep) {
                            internalFromJSONMap(value, record, fieldIdPrefix + key + ".", deep)
                        } else {
                            record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + key, determineValueType(value), value.toCompactString()))
                        }
                    }
                    is JSONList -> {
                        if (deep) {
                            internalFromJSONList(value, record, fieldIdPrefix + key + ".", deep)
                        } else {
                            record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + key, determineValueType(value), value.toCompactString()))
                        }
                    }
                    else -> record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + key, determineValueType(value), value))
                }
            }
        }

        /**
         * The list index becomes the path segment, so [5,{"x":1}] in deep mode yields "0"=5 and
         * "1.x"=1. Because the first id is then numeric, toJSONList is the call that rebuilds it.
         */
        private fun internalFromJSONList(json: JSONList, record: OfflineRecord, fieldIdPrefix: String, deep: Boolean) {
            val sizeOF = json.size()

            for (i in 0 until sizeOF) {
                val value = json.get(i)

                when (value) {
                    is JSONMap -> {
                        if (deep) {
                            internalFromJSONMap(value, record, fieldIdPrefix + i + ".", deep)
                        } else {
                            record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + i, determineValueType(value), value.toCompactString()))
                        }
                    }
                    is JSONList -> {
                        if (deep) {
                            internalFromJSONList(value, record, fieldIdPrefix + i + ".", deep)
                        } else {
                            record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + i, determineValueType(value), value.toCompactString()))
                        }
                    }
                    else -> record.addFieldValue(OfflineRecordFieldValue(fieldIdPrefix + i, determineValueType(value), value))
                }
            }
        }
    }
}
