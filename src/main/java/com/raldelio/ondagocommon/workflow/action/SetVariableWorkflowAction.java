/*
 * Assigns configured values into the shared params map and reports, as the result string, whether
 * any entry actually changed: valueChanged or valueNotChanged. Each value is turned into a string.
 * A value written wholly as ${name} is first looked up as a dotted path in params, and the token
 * resolver is the fallback. params is modified in place, so later actions see the new values.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;
import com.raldelio.ondagocommon.utils.DotAnnotationUtils;
import com.raldelio.ondagocommon.workflow.WorkflowAction;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.Map;

public class SetVariableWorkflowAction extends WorkflowAction {

    private final TokenResolver tokenResolver;
    /**
     * This maps target keys to literal values or ${path} references. A null value puts null under
     * its key whenever params holds something else there.
     */
    private final Map<String, Object> variables;

    public SetVariableWorkflowAction(String uid, TokenResolver tokenResolver, Map<String, Object> variables) {
        super(uid);

        this.tokenResolver = tokenResolver;
        this.variables = variables;
    }

    public Map<String, Object> getVariables() {
        return this.variables;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult, final WorkflowActionCallback callback) {

        String stateField;
        Object previousStateField;
        Object nextStateField;
        String textValue;

        if (params != null) {
            boolean valueChanged = false;

            for (String key : this.variables.keySet()) {

                nextStateField = this.variables.get(key);
                if (nextStateField != null) {

                    textValue = nextStateField.toString();

                    // For example, ${user.name} is stripped to user.name and read from params'
                    // user map. Every ${ and } in the text is removed, not only the outer pair.
                    if (textValue.startsWith("${") && textValue.endsWith("}")) {
                        String variableName = textValue.replace("${", "");
                        variableName = variableName.replace("}", "");
                        Object newValue = DotAnnotationUtils.getValueFromJSON(variableName, new SimpleJSONMap(params));

                        // When the path finds nothing, the original text is resolved as tokens
                        // against params instead.
                        if (newValue == null) {
                            newValue = this.tokenResolver.resolveTextTokens(new JSONMapTokenDataObject(new SimpleJSONMap(params)), textValue);
                        }

                        nextStateField = newValue;
                    }

                    // Results are stored as strings, so a number 5 taken from params is stored as
                    // "5".
                    if (nextStateField != null) {
                        nextStateField = nextStateField.toString();
                    }
                }

                // Check if value changed

                previousStateField = params.get(key);
                // Only keys whose value differs are written, so running again with unchanged
                // params reports valueNotChanged.
                if (!ObjectUtils.areValuesEqual(nextStateField, previousStateField)) {
                    valueChanged = true;
                    params.put(key, nextStateField);
                }
            }

            if (valueChanged) {
                stateField = "valueChanged";

            } else {
                stateField = "valueNotChanged";
            }
        } else {
            // Without params nothing is assigned and the result is valueNotChanged.
            stateField = "valueNotChanged";
        }

        callback.handleCompleted(stateField);
    }
}
