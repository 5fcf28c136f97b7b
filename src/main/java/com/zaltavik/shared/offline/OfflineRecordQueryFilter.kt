/*
 * Pairs a field id and a value with one of six comparison operators. Equality and hashing cover
 * all three properties, so two filters built from the same parts compare equal and can be
 * deduplicated in sets or used as map keys.
 */
package com.zaltavik.shared.offline

class OfflineRecordQueryFilter(
        val fieldId: String,
        val operator: Operator,
        val value: Any?) {

    enum class Operator {
        EQUAL,
        GREATER_THAN,
        LESS_THAN,
        GREATER_OR_EQUAL_THAN,
        LESS_OR_EQUAL_THAN,
        LIKE
    }

    companion object {
        /**
         * A fixed field id string, kept in the companion so it can be read without an instance.
         */
        val RECORD_ID_FIELD = "offlineRecordId_field"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OfflineRecordQueryFilter

        if (fieldId != other.fieldId) return false
        if (operator != other.operator) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fieldId.hashCode()
        result = 31 * result + operator.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }
}
