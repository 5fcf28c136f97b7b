/*
 * Converts a StylePredicate, which is a style id plus an optional filter predicate, to and from a
 * JSON map. The nested predicate in both directions goes to a V2PredicateConverter that lives as
 * long as this converter.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.StylePredicate;

public class V2StylePredicateConverter extends BaseConverter<StylePredicate> {
    public static final String FIELD_STYLE_ID = "styleId";
    public static final String FIELD_FILTER_PREDICATE = "filterPredicate";

    // utility converter
    private final V2PredicateConverter predicateConverter = new V2PredicateConverter();

    @Override
    public StylePredicate convert(JSONMap dataMap) {
        StylePredicate stylePredicate = new StylePredicate();

        stylePredicate.setStyleId(getString(dataMap, FIELD_STYLE_ID, null));
        // An absent filterPredicate map leaves the filter unset, so a map holding only styleId
        // yields a model with a null filter.
        JSONMap childDataMap = dataMap.getMap(FIELD_FILTER_PREDICATE);
        if (childDataMap != null) {
            stylePredicate.setFilterPredicate(predicateConverter.convert(childDataMap));
        }

        return stylePredicate;
    }

    @Override
    public JSONMap convert(StylePredicate model) {
        JSONMap dataMap = new SimpleJSONMap();

        // Null fields are skipped rather than put, so the output map lacks those keys. Reading
        // such a map back gives null for each skipped field.
        if (model.getStyleId() != null) {
            dataMap.put(FIELD_STYLE_ID, model.getStyleId());
        }
        if (model.getFilterPredicate() != null) {
            // The predicate is nested as its own map, built by the same V2PredicateConverter that
            // reads it back.
            dataMap.put(FIELD_FILTER_PREDICATE, predicateConverter.convert(model.getFilterPredicate()));
        }

        return dataMap;
    }

}
