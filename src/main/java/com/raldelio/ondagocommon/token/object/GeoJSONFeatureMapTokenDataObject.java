/*
 * Adapts a GeoJSON-style feature map to TokenDataObject: each lookup first reads the feature's
 * "properties" map and, when that gives nothing, falls back to the same key at the feature's top
 * level. All results are converted to strings, so getTokenValue and getTokenStringValue return the
 * same thing.
 */
package com.raldelio.ondagocommon.token.object;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.token.TokenDataObject;

public class GeoJSONFeatureMapTokenDataObject implements TokenDataObject {
    private JSONMap feature;

    public GeoJSONFeatureMapTokenDataObject(JSONMap feature) {
        this.feature = feature;
    }

    @Override
    public String getId() {
        return getValueFromProperties("id");
    }

    @Override
    public String getType() {
        return getValueFromProperties("type");
    }

    @Override
    public MultiValue<String> getName() {
        return new MultiValue<String>(getValueFromProperties("name"));
    }

    @Override
    public MultiValue<String> getSummary() {
        return new MultiValue<String>(getValueFromProperties("summary"));
    }

    @Override
    public MultiValue<String> getLabel() {
        return new MultiValue<String>(getValueFromProperties("label"));
    }

    @Override
    public String getTokenStringValue(String token) {
        return getValueFromProperties(token);
    }

    @Override
    public Object getTokenValue(String token) {
        return getValueFromProperties(token);
    }

    /**
     * Properties win over top-level members: for {"id":"f1","properties":{"id":7}} the key "id"
     * yields "7"; when properties lacks "id", or there is no properties map, it yields "f1"
     * through getString.
     */
    private String getValueFromProperties(String key) {
        String result = null;
        JSONMap props = feature.getMap("properties");
        if (props != null) {
            Object o = props.get(key);
            if (o != null) {
                result = o.toString();
            }
        }
        // A property that is present but null counts as absent, so the top-level value is used
        // instead.
        if (result == null) {
            result = feature.getString(key);
        }
        return result;
    }

    @Override
    public Info getInfoById(String id) {
        return null;
    }
}
