/*
 * Toggles a field inside the JSON map handed over by the previous action between onValue and
 * offValue, addressing the field by a dot path, and passes the same map on. Only a SimpleJSONMap
 * is edited; any other previous result completes with null.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.utils.DotAnnotationUtils;
import com.raldelio.ondagocommon.workflow.WorkflowAction;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Map;

public class ToggleSetFieldJSONWorkflowAction extends ToggleWorkflowAction {

    /**
     * Set to false after the first run that gets a SimpleJSONMap, so the state is read from JSON
     * only once per instance.
     */
    private Boolean initialization = true;

    private final String fieldId;
    private Boolean onByDefault;

    public ToggleSetFieldJSONWorkflowAction(String name, String fieldId, Object onValue, Object offValue, boolean isOn, boolean enabled) {
        super(name, onValue, offValue, isOn, enabled);

        this.fieldId = fieldId;
        this.onByDefault = isOn;
    }

    @Override
    public void execute(Map<String, Object> context, Object previousWorkflowActionResult, WorkflowActionCallback callback) {
        if (previousWorkflowActionResult instanceof JSON) {
            JSON json = (JSON) previousWorkflowActionResult;
            if (json instanceof SimpleJSONMap) {
                JSONMap jsonMap = (JSONMap) json;

                // On the first run the stored field value may override the constructor's state.
                // When that value is not the empty string and the toggle was not built as on, isOn
                // becomes whether the value equals onValue; for example, a stored onValue makes
                // this run flip to off and write offValue.
                if (initialization) {
                    Object valueFromJSON = DotAnnotationUtils.getValueFromJSON(fieldId, jsonMap);

                    if(!"".equals(valueFromJSON) && !onByDefault) {
                        this.isOn = ObjectUtils.areValuesEqual(valueFromJSON, onValue);
                    }

                    // This is cleared even when the toggle is disabled, so later runs rely only on
                    // the in-memory state.
                    initialization = false;
                }

                // The map is changed in place and the same object is passed on; a disabled toggle
                // neither writes the field nor calls the callback.
                if (enabled) {
                    this.isOn = !this.isOn;
                    if (isOn) {
                        DotAnnotationUtils.setValueInJSON(fieldId, jsonMap, onValue);
                        callback.handleCompleted(json);
                    } else {
                        DotAnnotationUtils.setValueInJSON(fieldId, jsonMap, offValue);
                        callback.handleCompleted(json);
                    }
                }
            } else {
                callback.handleCompleted(null);
            }
        } else {
            callback.handleCompleted(null);
        }
    }
}
