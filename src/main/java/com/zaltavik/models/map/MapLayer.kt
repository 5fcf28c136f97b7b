/*
 * Holds one map layer's source, filter and style predicates and pushes changes to a registered
 * LayerDataUpdates listener. Assigning the listener replays the datasource filter and the current
 * active styles at once. Later assignments to activeStyles or visible forward the new value.
 * selectFeature builds feature-restricted copies of the selected styles, puts them ahead of the
 * default styles and assigns the result to activeStyles, so the listener receives it; deselect
 * restores the defaults.
 */
package com.zaltavik.models.map

import com.zaltavik.models.MultiValue
import com.zaltavik.models.Predicate
import com.zaltavik.models.map.engine.MapStyleCollection
import com.zaltavik.models.map.engine.Source
import com.zaltavik.models.utils.createPredicateToFilterData
import com.zaltavik.models.utils.join
import io.github.dellisd.spatialk.geojson.Feature

/**
 * Represents data visible on the map
 */
class MapLayer (
    val type: LayerType,
    val name: MultiValue<String>?,
    val source: Source,
    val datasourceFilterPredicate: Predicate?,
    val stylePredicates: List<StylePredicate>,
    val selectedStylePredicates: List<StylePredicate>,
    val styles: Map<String, MapStyleCollection>,
    val sourceLayer: String? = null,
    val searchable: Boolean = false,
    val isSearchAllowed: Boolean = true,
) {

    /**
     * A non-null listener is given the filter and then the current active styles straight away, so
     * one attached during a selection still gets the selected styles; visibility is not replayed
     * here.
     */
    var layerDataListener: LayerDataUpdates? = null
        set(value) {
            field = value
            if (value != null) {
                value.filter(datasourceFilterPredicate)
                value.styles(styles, activeStyles)
            }
        }

    /**
     * Only its null state is read, letting deselect skip the reset when nothing is selected.
     */
    private var selectedFeature: Feature? = null

    interface LayerDataUpdates {
        fun filter(datasourceFilterPredicate: Predicate?)
        fun styles(styles: Map<String, MapStyleCollection>, activeStylePredicates: List<StylePredicate>)
        fun visible(visible: Boolean)
    }

    /**
     * Computed once at construction by joining the name's default value, the source id and the
     * source layer with underscores; all three are read-only, so it stays stable.
     */
    val layerId : String = join("_", name?.defaultValue, source.id, sourceLayer)

    /**
     * Starts as the default style predicates; every assignment sends the full styles map with the
     * new list to the listener.
     */
    var activeStyles = stylePredicates
        set(value) {
            field = value
            layerDataListener?.styles(styles, value)

        }
    var visible = true
        set(value) {
            field = value
            layerDataListener?.visible(value)
        }

    /**
     * Select a feature on the layer: the selected styles are restricted to the feature
     * and take priority over the default styles
     */
    fun selectFeature(feature: Feature) {
        //prioritize selected styles
        val actives = mutableListOf<StylePredicate>()

        val predicate = feature.createPredicateToFilterData()
        selectedStylePredicates.forEach {
            // The list is rebuilt for each selected style, so filters never pile up. It starts
            // from the feature predicate's sub-predicates, or the predicate itself unless it is
            // ALWAYS_TRUE, or else nothing.
            val predicates = if (predicate.predicates != null) predicate.predicates!!.toMutableList()
            else if (predicate.operator != Predicate.Operator.ALWAYS_TRUE) mutableListOf(predicate)
            else {
                mutableListOf()
            }

            // This keeps the list non-empty for predicates[0] below. A feature predicate with two
            // sub-predicates plus a non-trivial style filter gives three, which are ANDed; an
            // ALWAYS_TRUE feature predicate gives an empty list, so the style's filter alone is
            // used even if ALWAYS_TRUE.
            if (predicates.size == 0 || it.filterPredicate.operator != Predicate.Operator.ALWAYS_TRUE) {
                predicates.add(it.filterPredicate) //don't add always true unless nothing else is there
            }
            val actPredicate =
                if (predicates.size > 1) Predicate(null, Predicate.Operator.AND, predicates, null)
                else predicates[0]
            val actStyle = StylePredicate(it.styleId, actPredicate)
            actives.add(actStyle)
        }
        // Order matters: the selection styles come first, so they take priority over the defaults.
        actives.addAll(stylePredicates) //and add the default as fallback if selection style isn't matching

        activeStyles = actives //setting notifies the style listener
        selectedFeature = feature
    }

    fun deselect() {
        // Does nothing when no feature is selected, so the listener is not notified again.
        if (selectedFeature != null) {
            activeStyles = stylePredicates
            selectedFeature = null
        }
    }

    enum class LayerType {
        POINT,
        MULTI_POINT,
        LINE,
        MULTI_LINE,
        POLYGON,
        MULTI_POLYGON,
        RECORD,
        ROUTE,
        RASTER;
    }

    // layers are compared by type, name, source and source layer rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MapLayer

        if (type != other.type) return false
        if (name != other.name) return false
        if (source != other.source) return false
        if (sourceLayer != other.sourceLayer) return false

        return true
    }

    /**
     * Uses the same four fields as equals, so equal layers hash alike; listener, active styles and
     * visibility are left out.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + source.hashCode()
        result = 31 * result + (sourceLayer?.hashCode() ?: 0)
        return result
    }

}
