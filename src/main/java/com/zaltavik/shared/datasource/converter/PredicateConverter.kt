/*
 * Converts a Predicate to and from a JSON map in both directions, handing nested predicate lists
 * to the list overload of convert. Reading tolerates absent keys and unknown operator names.
 * Writing leaves out null fields, so absent values stay absent after a round trip.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.Predicate
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap

class PredicateConverter : BaseConverter<Predicate>() {

    companion object {
        const val FIELD_FIELD_NAME = "fieldName"
        const val FIELD_OPERATOR = "operator"
        const val FIELD_VALUE = "value"
        const val FIELD_PREDICATES = "predicates"
    }

    override fun convert(jsonObject: JSONMap): Predicate {
        val predicate = Predicate()
        predicate.fieldName = getString(jsonObject, FIELD_FIELD_NAME, null)
        getString(jsonObject, FIELD_OPERATOR, null)?.let {
            try {
                // Operators are stored lowercase in JSON and matched uppercase against the enum
                // constants. A name with no matching constant is ignored, and operator keeps its
                // default.
                predicate.operator = Predicate.Operator.valueOf(it.uppercase())
            } catch (e: IllegalArgumentException) {
            }
        }
        predicate.setValue(jsonObject.get(FIELD_VALUE))
        getList(jsonObject, FIELD_PREDICATES, null)?.let {
            predicate.predicates = this.convert(it)
        }

        return predicate
    }

    override fun convert(obj: Predicate): JSONMap {
        val predicate = SimpleJSONMap()

        if (obj.fieldName != null) {
            predicate.put(FIELD_FIELD_NAME, obj.fieldName)
        }
        if (obj.operator != null) {
            // Lowercasing here matches the uppercase lookup in the reading method, so written
            // operators parse back to the same constant.
            val operatorName = obj.operator.toString().lowercase()
            predicate.put(FIELD_OPERATOR, operatorName)
        }
        if (obj.getValue(null) != null) {
            predicate.put(FIELD_VALUE, obj.getValue(null))
        }
        obj.predicates?.let {
            predicate.put(FIELD_PREDICATES, this.convert(it))
        }

        return predicate
    }
}
