/*
 * Keeps named field values in a JSON map and converts them to and from JSON. Setting a null value
 * removes the field rather than storing null. Because fromJSON sends every entry through set, null
 * entries in the input are left out.
 */
package com.raldelio.ondagocommon.gps.tracker;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

public class GPSTrackerState {

    private JSONMap fieldValues = new SimpleJSONMap();

    /**
     * The result type comes from the caller's assignment, so a stored value of a different type
     * fails with a ClassCastException where the result is used.
     */
    public <T> T get(String field) {
        return fieldValues.get(field);
    }

    public void set(String field, Object value) {
        if (value == null) {
            fieldValues.remove(field);
        } else {
            fieldValues.put(field, value);
        }
    }

    public boolean hasField(String field) {
        return fieldValues.hasField(field);
    }

    public void clear() {
        fieldValues.removeAll();
    }

    public JSONMap toJSON() {
        return SimpleJSONMap.fromJSONMap(fieldValues, false);
    }

    public static GPSTrackerState fromJSON(JSONMap jsonMap) {
        GPSTrackerState state = new GPSTrackerState();
        if (jsonMap != null) {
            for (String field : jsonMap.keySet()) {
                state.set(field, jsonMap.get(field));
            }
        }
        return state;
    }
}
