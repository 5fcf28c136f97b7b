/*
 * Converts a HistoryItem to and from a JSON map with id, creator user id and display name,
 * creation timestamp, type and message. The writer leaves out null strings, a null type and a
 * non-positive timestamp.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.history.HistoryItem;

public class V2HistoryItemConverter extends BaseConverter<HistoryItem> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_CREATOR_USER_ID = "creatorUserId";
    public static final String FIELD_CREATOR_USER_DISPLAY_NAME = "creatorUserDisplayName";
    public static final String FIELD_CREATION_TIMESTAMP = "creationTimestamp";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_MESSAGE = "message";

    @Override
    public HistoryItem convert(JSONMap map) {
        // The map is passed to the getters without a null check of its own, unlike the geofence
        // converter's early return.
        HistoryItem historyItem = new HistoryItem();
        historyItem.setId(getString(map, FIELD_ID, null));
        historyItem.setCreatorUserId(getString(map, FIELD_CREATOR_USER_ID, null));
        historyItem.setCreatorUserDisplayName(getString(map, FIELD_CREATOR_USER_DISPLAY_NAME, null));
        historyItem.setCreationTimestamp(getLong(map, FIELD_CREATION_TIMESTAMP, 0));
        // A missing type key is read as the string "unknown" before going through
        // HistoryItem.Type.fromString, so fromString gets a non-null argument for absent keys.
        historyItem.setType(HistoryItem.Type.fromString(getString(map, FIELD_TYPE, "unknown")));
        historyItem.setMessage(getString(map, FIELD_MESSAGE, null));
        return historyItem;
    }

    @Override
    public JSONMap convert(HistoryItem historyItem) {
        JSONMap map = new SimpleJSONMap();
        if (historyItem.getId() != null) {
            map.put(FIELD_ID, historyItem.getId());
        }
        if (historyItem.getCreatorUserId() != null) {
            map.put(FIELD_CREATOR_USER_ID, historyItem.getCreatorUserId());
        }
        if (historyItem.getCreatorUserDisplayName() != null) {
            map.put(FIELD_CREATOR_USER_DISPLAY_NAME, historyItem.getCreatorUserDisplayName());
        }
        // Only positive timestamps are written; 0 or a negative value is dropped and reads back as
        // 0.
        if (historyItem.getCreationTimestamp() > 0) {
            map.put(FIELD_CREATION_TIMESTAMP, historyItem.getCreationTimestamp());
        }
        if (historyItem.getType() != null) {
            // The type is stored lowercased, the same casing as the "unknown" fallback used when
            // reading.
            map.put(FIELD_TYPE, historyItem.getType().toString().toLowerCase());
        }
        if (historyItem.getMessage() != null) {
            map.put(FIELD_MESSAGE, historyItem.getMessage());
        }
        return map;
    }
}
