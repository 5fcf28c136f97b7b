/*
 * Reads a pictogram mapping from JSON: an optional filter predicate built from fieldName, operator
 * and value strings, and a url taken from the localUrl key of a nested url map. Only that
 * direction is supported; converting a PictogramsMapping back to JSON throws
 * UnsupportedOperationException.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.PictogramsMapping
import com.zaltavik.models.Predicate
import com.zaltavik.models.json.JSONMap

class PictogramsMappingConverter : BaseConverter<PictogramsMapping>() {

    override fun convert(jsonObject: JSONMap): PictogramsMapping {
        val pictogramsMapping = PictogramsMapping()

        val predicate = Predicate()
        val filterPredicateMap = jsonObject.getMap(FIELD_PREDICATE)

        // The predicate is attached only when filterPredicate exists; otherwise
        // pictogramsMapping.predicate keeps its default.
        if (filterPredicateMap != null) {
            predicate.fieldName = filterPredicateMap.getString("fieldName")
            val operator = filterPredicateMap.getString("operator")
            if (operator != null) {
                // Uppercased before the lookup, so letter case in the JSON does not matter. An
                // unknown name makes valueOf throw, and a missing operator leaves the predicate's
                // default in place.
                predicate.operator = Predicate.Operator.valueOf(operator.uppercase())
            }
            predicate.setValue(filterPredicateMap.getString("value"))
            pictogramsMapping.predicate = predicate
        }

        val urlMap = jsonObject.getMap(FIELD_URL)

        // Null when the url map is missing; only its localUrl key is read.
        pictogramsMapping.url = urlMap?.getString("localUrl")

        return pictogramsMapping
    }

    override fun convert(obj: PictogramsMapping): JSONMap {
        throw UnsupportedOperationException()
    }

    companion object {
        const val FIELD_PREDICATE = "filterPredicate"
        const val FIELD_URL = "url"
    }
}
