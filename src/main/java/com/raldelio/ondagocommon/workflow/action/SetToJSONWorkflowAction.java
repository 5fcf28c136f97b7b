/*
 * Builds a JSON map from the previous result, or from a default map, and passes the resolved copy
 * to the next action. The source is first merged with the default, then every String inside it, at
 * any depth, is run through the token resolver. Each String is tracked by its dotted path, so
 * fieldTypeMapping can turn chosen paths into doubles. Nested maps and lists are rebuilt into new
 * containers during resolution.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.Map;

public class SetToJSONWorkflowAction extends WorkflowAction {

    /**
     * Only this type name in fieldTypeMapping changes a resolved string. Any other or missing type
     * leaves it a String.
     */
    private static final String FIELD_TYPE_DOUBLE = "double";

    private final JSONMap defaultValue;
    private final TokenResolver tokenResolver;
    /**
     * When set, token resolution reads values from this map; when null, the resolver gets no data
     * object.
     */
    private final JSONMap tokenValue;
    /**
     * This maps dotted paths, such as address.zip or items.0.price, to type names.
     */
    private final JSONMap fieldTypeMapping;

    public SetToJSONWorkflowAction(String name, JSONMap defaultValue, TokenResolver tokenResolver,
                                   JSONMap tokenValue, JSONMap fieldTypeMapping) {
        super(name);
        this.defaultValue = defaultValue;
        this.tokenResolver = tokenResolver;
        this.tokenValue = tokenValue;
        this.fieldTypeMapping = fieldTypeMapping;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        JSONMap resultJSON = null;
        JSONMap templateJSON = null;
        JSONMap json = null;

        if (previousResult instanceof JSONMap) {
            json = (JSONMap) previousResult;
        } else if (this.defaultValue != null) {
            // When the default is used as the source it is later merged with itself, so the
            // template equals the default.
            json = this.defaultValue;
        }

        if (json != null) {
            // First merge with default

            if (this.defaultValue != null) {
                // For example, input {a:1, b:{c:2, d:3}} merged with default {a:5, b:{c:9}} gives
                // {a:5, b:{c:9, d:3}}. Nested maps merge, scalars from the default win, and keys
                // found only in the input survive.
                templateJSON = mergeJSONMaps(json, this.defaultValue);
            } else {
                templateJSON = json;
            }

            // Update all token variables

            resultJSON = recursivelyReplaceTokensInMap(null, templateJSON);

            if (callback != null) {
                callback.handleCompleted(resultJSON);
            }
        } else {
            callback.handleCompleted(null);
        }
    }

    // Utility Functions

    private JSONMap mergeJSONMaps(JSONMap input, JSONMap defaultValue) {
        // Starting from input's entries keeps the keys that defaultValue does not mention.
        JSONMap result = SimpleJSONMap.fromJSONMap(input, false);

        for (String key : defaultValue.keySet()) {
            if (input.hasField(key)) {
                Object value = input.get(key);

                // Recursion happens only when both sides hold the same container type. A mismatch,
                // such as a map in the input against a string in the default, is settled by the
                // default value.
                if (value instanceof JSONMap && defaultValue.getMap(key) != null) {
                    result.put(key, mergeJSONMaps((JSONMap) value, defaultValue.getMap(key)));
                } else if (value instanceof JSONList && defaultValue.getList(key) != null) {
                    result.put(key, mergeJSONLists((JSONList) value, defaultValue.getList(key)));
                } else {
                    result.put(key, defaultValue.get(key));
                }
            } else {
                result.put(key, defaultValue.get(key));
            }
        }

        return result;
    }

    /**
     * The result holds only defaultValue's items, in order; input's items do not appear in it.
     */
    private JSONList mergeJSONLists(JSONList input, JSONList defaultValue) {
        JSONList result = new SimpleJSONList();

        for (int i = 0; i < defaultValue.size(); i++) {
            Object item = defaultValue.get(i);

            result.add(item);
        }

        return result;
    }

    private JSONMap recursivelyReplaceTokensInMap(String path, JSONMap input) {
        JSONMap result = new SimpleJSONMap();

        // Path example: key b inside key a gives a.b, and index 0 of a list under items gives
        // items.0.
        for (String key : input.keySet()) {
            String nextPath = null;

            if (path == null) {
                nextPath = key;
            } else {
                nextPath = path + "." + key;
            }

            Object value = input.get(key);
            if (value instanceof JSONMap) {
                result.put(key, recursivelyReplaceTokensInMap(nextPath, (JSONMap) value));
            } else if (value instanceof JSONList) {
                result.put(key, recursivelyReplaceTokensInList(nextPath, (JSONList) value));
            } else if (value instanceof String) {
                result.put(key, resolveToken(nextPath, (String) value));
            } else {
                // Numbers, booleans and other non-container, non-String values pass through
                // unchanged.
                result.put(key, input.get(key));
            }
        }

        return result;
    }

    private JSONList recursivelyReplaceTokensInList(String path, JSONList input) {
        JSONList result = new SimpleJSONList();

        for (int i = 0; i < input.size(); i++) {
            // List elements use their index as the path segment, so fieldTypeMapping can target a
            // single element, as in prices.2.
            String nextPath = String.valueOf(i);
            if (path != null) {
                nextPath = path + "." + nextPath;
            }

            Object item = input.get(i);

            if (item instanceof JSONMap) {
                result.add(recursivelyReplaceTokensInMap(nextPath, (JSONMap) item));
            } else if (item instanceof JSONList) {
                result.add(recursivelyReplaceTokensInList(nextPath, (JSONList) item));
            } else if (item instanceof String) {
                result.add(resolveToken(nextPath, (String) item));
            } else {
                result.add(item);
            }
        }

        return result;
    }

    private Object resolveToken(String path, String input) {

        String resolvedToken;
        Object res;

        if (this.tokenValue != null) {
            // The resolved value is always a String

            resolvedToken = tokenResolver.resolveTextTokens(new JSONMapTokenDataObject(tokenValue), input);
        } else {
            resolvedToken  = this.tokenResolver.resolveTextTokens(null, input);
        }

        // A null resolution yields null and skips the type conversion.
        if (resolvedToken != null) {
            String type = null;

            if (fieldTypeMapping != null) {
                type = this.fieldTypeMapping.getString(path);
            }

            if (FIELD_TYPE_DOUBLE.equals(type)) {
                Double v;

                try {
                    // For example, with price mapped to double, "12.5" becomes 12.5, while "abc"
                    // fails to parse and becomes 0.0.
                    v = Double.parseDouble(resolvedToken);
                } catch (NumberFormatException nfe) {
                    v = 0.0;
                }
                res = v;
            } else {
                res = resolvedToken;
            }
        } else {
            res = null;
        }

        return res;
    }
}
