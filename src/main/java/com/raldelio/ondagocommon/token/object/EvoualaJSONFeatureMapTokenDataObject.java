/*
 * Exposes one feature stored as a positional JSONList through the TokenDataObject interface,
 * resolving each named field to a list position through a name-to-index map. Every getter funnels
 * into a single lookup that turns the found element into text, so values come back as strings or
 * null.
 */
package com.raldelio.ondagocommon.token.object;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.token.TokenDataObject;

import java.util.Map;

public class EvoualaJSONFeatureMapTokenDataObject implements TokenDataObject {
    private final JSONList feature;
    private final Map<String, Integer> fieldsIndex;

    /**
     * Both arguments are kept by reference; for example fieldsIndex {"id"→0, "type"→1} with
     * feature [12, "poi"] makes getId() return "12" and getType() return "poi".
     */
    public EvoualaJSONFeatureMapTokenDataObject(JSONList feature, Map<String, Integer> fieldsIndex) {
        this.feature = feature;
        this.fieldsIndex = fieldsIndex;
    }

    @Override
    public String getId() {
        return getStringValue("id");
    }

    @Override
    public String getType() {
        return getStringValue("type");
    }

    /**
     * A missing name still yields a MultiValue, built around null; summary and label behave the
     * same way.
     */
    @Override
    public MultiValue<String> getName() {
        return new MultiValue<String>(getStringValue("name"));
    }

    @Override
    public MultiValue<String> getSummary() {
        return new MultiValue<String>(getStringValue("summary"));
    }

    @Override
    public MultiValue<String> getLabel() {
        return new MultiValue<String>(getStringValue("label"));
    }

    @Override
    public String getTokenStringValue(String token) {
        return getStringValue(token);
    }

    @Override
    public Object getTokenValue(String token) {
        // Returns the string form, not the raw element, so a numeric field comes back as text.
        return getStringValue(token);
    }

    /**
     * Gives null when the key has no index or when the element at that index is null.
     */
    private String getStringValue(String key) {
        Integer index = fieldsIndex.get(key);
        if (index != null) {
            Object o = feature.get(index.intValue());
            if (o != null) {
                return o.toString();
            }
        }
        return null;
    }

    @Override
    public Info getInfoById(String s) {
        return null;
    }
}
