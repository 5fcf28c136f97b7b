/*
 * Converts a landing page, made of a multi-value message and a list of actions, between JSON and a
 * LandingPage, handing the actions to a separate action converter.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.landingpage.LandingPage;

@Deprecated
public class V2LandingPageConverter extends BaseConverter<LandingPage> {

    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_ACTIONS = "actions";

    /**
     * Used in both directions, through its list-taking convert calls, to turn the actions list
     * into models and back.
     */
    private final V2LandingPageActionConverter actionConverter = new V2LandingPageActionConverter();

    @Override
    public LandingPage convert(JSONMap input) {
        LandingPage output = new LandingPage();
        output.setMessage(getStringMultiValue(input, FIELD_MESSAGE, null));
        JSONList actionsList = input.getList(FIELD_ACTIONS);
        // When the actions key is missing, setActions is skipped, so the model keeps whatever its
        // constructor set instead of receiving an empty list.
        if (actionsList != null) {
            output.setActions(actionConverter.convert(actionsList));
        }
        return output;
    }

    @Override
    public JSONMap convert(LandingPage input) {
        JSONMap output = new SimpleJSONMap();
        if (input.getMessage() != null) {
            output.put(FIELD_MESSAGE, input.getMessage().toJSONMap());
        }
        if (input.getActions() != null) {
            output.put(FIELD_ACTIONS, actionConverter.convert(input.getActions()));
        }
        return output;
    }

}
