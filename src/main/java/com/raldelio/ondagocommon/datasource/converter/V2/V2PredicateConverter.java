/*
 * Converts a filter predicate, a field name with an operator and a value plus an optional list of
 * child predicates, to and from a JSON map. Child predicates are converted by calling the list
 * overload of convert, which recurses back into this class for each nested entry.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Predicate;

@Deprecated
public class V2PredicateConverter extends BaseConverter<Predicate> {

    public static final String FIELD_FIELD_NAME = "fieldName";
    public static final String FIELD_OPERATOR = "operator";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_PREDICATES = "predicates";

    @Override
    public Predicate convert(JSONMap jsonMap) {
        Predicate model = new Predicate();
        model.setFieldName(getString(jsonMap, FIELD_FIELD_NAME, null));
        // A missing operator passes null to Operator.fromString.
        model.setOperator(Predicate.Operator.fromString(getString(jsonMap, FIELD_OPERATOR, null)));
        // The value is taken as stored, with no conversion, so it keeps whatever JSON type it had.
        model.setValue(jsonMap.get(FIELD_VALUE));
        JSONList predicates = getList(jsonMap, FIELD_PREDICATES, null);
        if (predicates != null) {
            // The list overload inherited from BaseConverter converts each element, so nesting
            // works to any depth that the input has.
            model.setPredicates(convert(predicates));
        }
        return model;
    }

    @Override
    public JSONMap convert(Predicate model) {
        JSONMap map = new SimpleJSONMap();
        if (model.getFieldName() != null) {
            map.put(FIELD_FIELD_NAME, model.getFieldName());
        }
        if (model.getOperator() != null) {
            // The operator is written in lower case, so reading it back depends on
            // Operator.fromString accepting that form.
            map.put(FIELD_OPERATOR, model.getOperator().toString().toLowerCase());
        }
        // The null argument is passed to getValue as its fallback, and a null result leaves the
        // value entry out.
        if (model.getValue(null) != null) {
            map.put(FIELD_VALUE, model.getValue(null));
        }
        if (model.getPredicates() != null) {
            map.put(FIELD_PREDICATES, convert(model.getPredicates()));
        }
        return map;
    }

}
