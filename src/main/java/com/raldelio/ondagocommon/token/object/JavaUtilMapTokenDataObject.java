/*
 * Wraps a plain java.util.Map so any key can be read as a token, while the descriptive getters
 * (id, type, name, summary, label and info) all return null.
 */
package com.raldelio.ondagocommon.token.object;

import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.token.TokenDataObject;

import java.util.Map;

public class JavaUtilMapTokenDataObject implements TokenDataObject {
    private final Map<String, ?> value;

    public JavaUtilMapTokenDataObject(Map<String, ?> value) {
        this.value = value;
    }

    @Override
    public String getTokenStringValue(String token) {
        Object tokenValue = getTokenValue(token);
        return tokenValue != null ? tokenValue.toString() : null;
    }

    @Override
    public Object getTokenValue(String token) {
        return value.get(token);
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Info getInfoById(String id) {
        return null;
    }

    @Override
    public MultiValue<String> getLabel() {
        return null;
    }

    @Override
    public MultiValue<String> getName() {
        return null;
    }

    @Override
    public MultiValue<String> getSummary() {
        return null;
    }

    @Override
    public String getType() {
        return null;
    }
}
