/*
 * Converts an EvoualaStatusMapping to and from a JSON map: a status id, a history age range, a
 * style id, a label, a legend flag and optional predicates. Missing numbers read as sentinels: -1
 * for the id, and Integer.MIN_VALUE and Integer.MAX_VALUE for the age bounds, so an absent range
 * spans the whole int range. Writing skips each value that equals its sentinel or default. Style
 * predicates and the single predicate go through their own converters, held in fields.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.EvoualaStatusMapping;

/**
 * Class to convert json data into EvoualaStatusMapping
 */
public class V2EvoualaStatusMappingConverter extends BaseConverter<EvoualaStatusMapping> {

    public static final String FIELD_STATUS_ID = "statusId";
    public static final String FIELD_MIN_HIST_AGE = "minHistAge";
    public static final String FIELD_MAX_HIST_AGE = "maxHistAge";
    public static final String FIELD_STYLE_ID = "styleId";
    public static final String FIELD_STATUS_STRING = "statusString";
    public static final String FIELD_STYLE_PREDICATE = "stylePredicates";
    public static final String FIELD_PREDICATE = "predicate";
    public static final String FIELD_VISIBLE_IN_LEGEND = "visibleInLegend";
    /**
     * Both nested converters are built once per mapping converter and reused for each call.
     */
    private final V2StylePredicateConverter stylePredicateConverter = new V2StylePredicateConverter();
    private final V2PredicateConverter predicateConverter = new V2PredicateConverter();

    @Override
    public EvoualaStatusMapping convert(JSONMap json) {
        EvoualaStatusMapping evoualaStatusMapping = new EvoualaStatusMapping();
        evoualaStatusMapping.setStatusId(getInt(json, FIELD_STATUS_ID, -1));
        evoualaStatusMapping.setMinHistAge(getInt(json, FIELD_MIN_HIST_AGE, Integer.MIN_VALUE));
        evoualaStatusMapping.setMaxHistAge(getInt(json, FIELD_MAX_HIST_AGE, Integer.MAX_VALUE));
        evoualaStatusMapping.setStyleId(getString(json, FIELD_STYLE_ID, null));
        evoualaStatusMapping.setVisibleInLegend(getBoolean(json, FIELD_VISIBLE_IN_LEGEND, true));
        evoualaStatusMapping.setStatusString(getStringMultiValue(json, FIELD_STATUS_STRING, null));
        JSONList stylePredicates = json.getList(FIELD_STYLE_PREDICATE);
        if (stylePredicates != null) {
            // The style predicate list is converted as a whole by the list overload.
            evoualaStatusMapping.setStylePredicates(stylePredicateConverter.convert(stylePredicates));
        }
        JSONMap predicate = json.getMap(FIELD_PREDICATE);
        if (predicate != null) {
            evoualaStatusMapping.setPredicate(predicateConverter.convert(predicate));
        }
        return evoualaStatusMapping;
    }

    @Override
    public JSONMap convert(EvoualaStatusMapping o) {
        JSONMap json = new SimpleJSONMap();
        // Any negative id is left out, so an id of -5 reads back as -1.
        if (o.getStatusId() > -1) {
            json.put(FIELD_STATUS_ID, o.getStatusId());
        }
        // Bounds at the int extremes are skipped, so a max of 120 with no min writes only
        // "maxHistAge": 120.
        if (o.getMinHistAge() > Integer.MIN_VALUE) {
            json.put(FIELD_MIN_HIST_AGE, o.getMinHistAge());
        }
        if (o.getMaxHistAge() < Integer.MAX_VALUE) {
            json.put(FIELD_MAX_HIST_AGE, o.getMaxHistAge());
        }
        if (o.getStyleId() != null) {
            json.put(FIELD_STYLE_ID, o.getStyleId());
        }
        if (o.getStatusString() != null) {
            json.put(FIELD_STATUS_STRING, o.getStatusString().toJSONMap());
        }
        // An empty predicate list is skipped as well as a null one, so it reads back unset rather
        // than empty.
        if (o.getStylePredicates() != null && !o.getStylePredicates().isEmpty()) {
            json.put(FIELD_STYLE_PREDICATE, stylePredicateConverter.convert(o.getStylePredicates()));
        }
        if (o.getPredicate() != null) {
            json.put(FIELD_PREDICATE, predicateConverter.convert(o.getPredicate()));
        }
        // Legend visibility is written only when false, since a missing key reads as true.
        if(o.isVisibleInLegend() != true) {
            json.put(FIELD_VISIBLE_IN_LEGEND, o.isVisibleInLegend());
        }
        return json;
    }
}
