/*
 * A single flattened field: its dotted path id, its type tag and its raw value. Equality and
 * hashing cover all three, which lets OfflineRecord compare whole field lists by content.
 */
package com.zaltavik.shared.offline

class OfflineRecordFieldValue(
        val fieldId: String,
        val fieldType: String,
        val value: Any?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OfflineRecordFieldValue

        if (fieldId != other.fieldId) return false
        if (fieldType != other.fieldType) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fieldId.hashCode()
        result = 31 * result + fieldType.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    /**
     * Produces "fieldId - fieldType - value", which is used inside OfflineRecord.toString.
     */
    override fun toString(): String = "$fieldId - $fieldType - $value"
}
