/*
 * Bridges GeoJSON features and positions from spatialk to the app's models. It covers property
 * lookup through SimpleJSONMap, Position to Location, a filter Predicate built from a feature's
 * properties, and the distinct sources of map layers.
 */
package com.zaltavik.models.utils

import com.zaltavik.models.Predicate
import com.zaltavik.models.gps.Location
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.map.MapLayer
import com.zaltavik.models.map.engine.Source

import io.github.dellisd.spatialk.geojson.Feature
import io.github.dellisd.spatialk.geojson.Position

fun Feature.getAnyProperty(key: String): Any? {
    return SimpleJSONMap(properties).get(key)
}

fun Position.toLocation() = Location(latitude, longitude)

fun Feature.createPredicateToFilterData(): Predicate {
    val predicates = mutableListOf<Predicate>()
    val map = SimpleJSONMap(properties)
    map.keySet().forEach { key ->
        val value = map.get(key)
        // Double-valued properties never become conditions. The rest become EQUAL checks, joined
        // by AND when there are two or more; one is returned alone, and none gives ALWAYS_TRUE.
        if (value !is Double) {
            predicates.add(Predicate(fieldName = key, operator = Predicate.Operator.EQUAL, predicates = null, value = value))
        }
    }
    return if (predicates.size > 1) {
        Predicate(fieldName = null, operator = Predicate.Operator.AND, predicates = predicates, value = null)
    } else if (predicates.size == 1) {
        predicates[0]
    } else {
        Predicate(operator = Predicate.Operator.ALWAYS_TRUE)
    }
}

fun List<MapLayer>.getSources(): List<Source> {
    // toSet removes duplicates by equality and keeps first-seen order.
    return this.map { it.source }.toSet().toList()
}
