/*
 * Converts event attendees to and from JSON maps. All five fields are plain strings, each read
 * with a null fallback and written only when non-null.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.event.EventAttendee;

public class V2EventAttendeeConverter extends BaseConverter<EventAttendee> {

    /**
     * The attendee's own id is stored under the generic "id" key.
     */
    public static final String FIELD_EVENT_ATTENDEE_ID = "id";
    public static final String FIELD_FIRST_NAME = "firstName";
    public static final String FIELD_LAST_NAME = "lastName";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_USER_ID = "userId";

    @Override
    public EventAttendee convert(JSONMap json) {
        // The local is named event, but it holds an EventAttendee.
        EventAttendee event = new EventAttendee();
        event.setId(getString(json, FIELD_EVENT_ATTENDEE_ID, null));
        event.setFirstName(getString(json, FIELD_FIRST_NAME, null));
        event.setLastName(getString(json, FIELD_LAST_NAME, null));
        event.setGender(getString(json, FIELD_GENDER, null));
        // The userId is kept as a separate string from the attendee's own id, and both are read
        // and written independently.
        event.setUserId(getString(json, FIELD_USER_ID, null));
        return event;
    }

    @Override
    public JSONMap convert(EventAttendee eventAttendee) {
        JSONMap json = new SimpleJSONMap();
        if (eventAttendee.getId() != null) json.put(FIELD_EVENT_ATTENDEE_ID, eventAttendee.getId());
        if (eventAttendee.getFirstName() != null) json.put(FIELD_FIRST_NAME, eventAttendee.getFirstName());
        if (eventAttendee.getLastName() != null) json.put(FIELD_LAST_NAME, eventAttendee.getLastName());
        if (eventAttendee.getGender() != null) json.put(FIELD_GENDER, eventAttendee.getGender());
        if (eventAttendee.getUserId() != null) json.put(FIELD_USER_ID, eventAttendee.getUserId());
        return json;
    }

}
