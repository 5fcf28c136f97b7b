/*
 * Exposes a JSONMap record as a TokenDataObject, so token templates and title lookups can read its
 * fields. Fixed keys ("id", "type", "name", "summary", "label") back the typed getters, and name,
 * summary and label are returned only when stored as nested maps. getTokenValue first answers the
 * context tokens given to the full constructor. It then falls back to a dotted-path lookup in the
 * JSON, and finally to a plain key lookup. A null JSON map is accepted and makes the JSON-backed
 * lookups return null.
 */
package com.raldelio.ondagocommon.ui.generic;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Info;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.utils.DotAnnotationUtils;

public class JSONMapTokenDataObject implements TokenDataObject
{
    public static final String TOKEN_ID = "id";

    /**
     * These token ids map to constructor context rather than to JSON content.
     */
    public static final String TOKEN_PUBLISHER_ID = "publisherId";
    public static final String TOKEN_MAP_BUNDLE_ID = "mapBundleId";
    public static final String TOKEN_MAP_ID = "mapId";
    public static final String TOKEN_MAP_OBJECT_ID = "mapObjectId";


    private final String dataId;

    final private JSONMap json;
    private final String publisherId;
    private final String mapBundleId;
    private final String mapId;
    private final String mapObjectId;

    /**
     * Used where only the record itself is known. All context values and dataId stay null, so
     * context tokens such as "mapId" resolve to null instead of reading the JSON.
     */
    public JSONMapTokenDataObject(final JSONMap json)
    {
        this(null, null, null, null, json, null);
    }
    public JSONMapTokenDataObject(String publisherId, String mapBundleId, String mapId, String mapObjectId, final JSONMap json, final String dataId)
    {
        this.publisherId = publisherId;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.mapObjectId = mapObjectId;

        this.json = json;
        this.dataId = dataId;
    }

    @Override
    public String getId() {
        String outValue = this.dataId;
        if(outValue == null) { outValue = this.dataId; }
        // The JSON "id" takes precedence whenever a map is present, even when that key is absent,
        // so dataId is returned only for a null map.
        if(this.json != null) {
            outValue = this.json.getString("id");
        }
        return outValue;
    }

    @Override
    public String getType() {
        if(this.json != null) {
            return this.json.getString("type");
        }
        return null;
    }

    @Override
    public MultiValue<String> getName() {
        if(this.json != null) {
            // Only a nested map becomes a MultiValue; a plain string stored under "name" yields
            // null.
            JSONMap mapValue = this.json.getMap("name");
            if(mapValue != null) {
                return new MultiValue<>(mapValue);
            }
        }
        return null;
    }
    @Override
    public MultiValue<String> getSummary() {
        if(this.json != null) {
            JSONMap mapValue = this.json.getMap("summary");
            if(mapValue != null) {
                return new MultiValue<>(mapValue);
            }
        }
        return null;
    }
    @Override
    public MultiValue<String> getLabel() {
        if(this.json != null) {
            JSONMap mapValue = this.json.getMap("label");
            if(mapValue != null) {
                return new MultiValue<>(mapValue);
            }
        }
        return null;
    }

    @Override
    public String getTokenStringValue(String tokenId) {
        Object value = this.getTokenValue(tokenId);
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    @Override
    public Object getTokenValue(String tokenId)
    {
        // An explicit dataId answers "id" before the JSON is consulted, the reverse of getId. A
        // record with dataId "a1" and JSON id "b2" gives "a1" here but "b2" from getId.
        if(this.dataId != null && JSONMapTokenDataObject.TOKEN_ID.equals(tokenId)) { return this.dataId; }
        // Context tokens return their stored value, even when it is null, and never fall through
        // to the JSON.
        if(JSONMapTokenDataObject.TOKEN_MAP_BUNDLE_ID.equals(tokenId)) { return this.mapBundleId; }
        if(JSONMapTokenDataObject.TOKEN_MAP_ID.equals(tokenId)) { return this.mapId; }
        if(JSONMapTokenDataObject.TOKEN_MAP_OBJECT_ID.equals(tokenId)) { return this.mapObjectId; }
        if(JSONMapTokenDataObject.TOKEN_PUBLISHER_ID.equals(tokenId)) { return this.publisherId; }
        if(JSONMapTokenDataObject.TOKEN_ID.contentEquals(tokenId)) { return this.getId(); }
        if(this.json != null) {
            // Dotted paths are tried first; a null result falls back to a direct lookup of the
            // whole token as one key.
            Object object = DotAnnotationUtils.getValueFromJSON(tokenId, this.json);
            if(object != null) {
                return object;
            }
            return this.json.get(tokenId);
        }
        return null;
    }

    @Override
    public Info getInfoById(String infoId)
    {
        // No info records are backed by the JSON, so every lookup yields null.
        return null;
    }
}
