/*
 * Converts a landing page action, made of a label and an action link, between a JSON map and a
 * LandingPageAction; both fields are multi-value strings stored as nested maps.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.landingpage.LandingPageAction;

@Deprecated
public class V2LandingPageActionConverter extends BaseConverter<LandingPageAction> {

    public static final String FIELD_ACTION_LINK = "actionLink";
    public static final String FIELD_LABEL = "label";

    @Override
    public LandingPageAction convert(JSONMap input) {
        LandingPageAction item = new LandingPageAction();
        item.setLabel(getStringMultiValue(input, FIELD_LABEL, null));
        item.setActionLink(getStringMultiValue(input, FIELD_ACTION_LINK, null));
        return item;
    }

    @Override
    public JSONMap convert(LandingPageAction input) {
        JSONMap output = new SimpleJSONMap();
        if (input.getLabel() != null) {
            output.put(FIELD_LABEL, input.getLabel().toJSONMap());
        }
        // A null label or link is left out rather than written as null, and reading that map back
        // passes null as the fallback for the missing key.
        if (input.getActionLink() != null) {
            output.put(FIELD_ACTION_LINK, input.getActionLink().toJSONMap());
        }
        return output;
    }

}
