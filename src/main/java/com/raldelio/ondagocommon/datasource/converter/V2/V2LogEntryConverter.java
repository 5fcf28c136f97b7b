/*
 * Converts log entries between JSON maps and LogEntry models, with one flat key per field. Reading
 * fills every field, using null for absent strings and 0 for an absent timestamp. Writing skips
 * null strings and any timestamp that is not positive, so a map that is read and then written
 * again keeps only the keys that carried values.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.LogEntry;

public class V2LogEntryConverter extends BaseConverter<LogEntry> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_PUBLISHER_ID = "publisherId";
    public static final String FIELD_BUNDLE_ID = "bundleId";
    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_MAP_OBJECT_ID = "mapObjectId";
    public static final String FIELD_FORM_FIELD_ID = "formFieldId";
    public static final String FIELD_QUALIFIER = "qualifier";
    public static final String FIELD_OLD_VALUE = "oldValue";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_USER_DISPLAY_NAME = "userDisplayName";

    @Override
    public LogEntry convert(JSONMap input) {
        LogEntry output = new LogEntry();
        output.setId(getString(input, FIELD_ID, null));
        // The timestamp falls back to 0 on read, and writing a LogEntry with timestamp 0 omits the
        // key, so 0 serves as the unset marker in both directions.
        output.setTimestamp(getLong(input, FIELD_TIMESTAMP, 0));
        output.setPublisherId(getString(input, FIELD_PUBLISHER_ID, null));
        output.setBundleId(getString(input, FIELD_BUNDLE_ID, null));
        output.setMapId(getString(input, FIELD_MAP_ID, null));
        output.setMapObjectId(getString(input, FIELD_MAP_OBJECT_ID, null));
        output.setFormFieldId(getString(input, FIELD_FORM_FIELD_ID, null));
        output.setQualifier(getString(input, FIELD_QUALIFIER, null));
        output.setOldValue(getString(input, FIELD_OLD_VALUE, null));
        output.setValue(getString(input, FIELD_VALUE, null));
        output.setMessage(getString(input, FIELD_MESSAGE, null));
        // userId and userDisplayName are separate keys and neither is derived from the other, so
        // both must be set for a writer to emit both.
        output.setUserId(getString(input, FIELD_USER_ID, null));
        output.setUserDisplayName(getString(input, FIELD_USER_DISPLAY_NAME, null));
        return output;
    }

    @Override
    public JSONMap convert(LogEntry input) {
        JSONMap output = new SimpleJSONMap();
        // Every string field follows the same pattern: it is written only when non-null, so a
        // missing key and a null value look the same to a reader.
        if (input.getId() != null) {
            output.put(FIELD_ID, input.getId());
        }
        // The test is strictly greater than zero, so a timestamp of 0 or any negative value is
        // dropped, unlike the >= 0 tests the integration converter uses for its numbers.
        if (input.getTimestamp() > 0) {
            output.put(FIELD_TIMESTAMP, input.getTimestamp());
        }
        if (input.getPublisherId() != null) {
            output.put(FIELD_PUBLISHER_ID, input.getPublisherId());
        }
        if (input.getBundleId() != null) {
            output.put(FIELD_BUNDLE_ID, input.getBundleId());
        }
        if (input.getMapId() != null) {
            output.put(FIELD_MAP_ID, input.getMapId());
        }
        if (input.getMapObjectId() != null) {
            output.put(FIELD_MAP_OBJECT_ID, input.getMapObjectId());
        }
        if (input.getFormFieldId() != null) {
            output.put(FIELD_FORM_FIELD_ID, input.getFormFieldId());
        }
        if (input.getQualifier() != null) {
            output.put(FIELD_QUALIFIER, input.getQualifier());
        }
        if (input.getOldValue() != null) {
            output.put(FIELD_OLD_VALUE, input.getOldValue());
        }
        if (input.getValue() != null) {
            output.put(FIELD_VALUE, input.getValue());
        }
        if (input.getMessage() != null) {
            output.put(FIELD_MESSAGE, input.getMessage());
        }
        if (input.getUserId() != null) {
            output.put(FIELD_USER_ID, input.getUserId());
        }
        if (input.getUserDisplayName() != null) {
            output.put(FIELD_USER_DISPLAY_NAME, input.getUserDisplayName());
        }
        return output;
    }

}
