/*
 * Copies a user id, an event id and an event-attendee id between a JSON map and a
 * UserEventAttendee, reading missing keys as null.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.UserEventAttendee;

public class V2UserEventAttendeeConverter extends BaseConverter<UserEventAttendee>
{

    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_EVENT_ID = "eventId";
    public static final String FIELD_EVENT_ATTENDEE_ID = "eventAttendeeId";

    @Override
    public UserEventAttendee convert(JSONMap json)
    {
        UserEventAttendee userEventAttendee = new UserEventAttendee();

        // Each id stays null when its key is missing, and no value is checked or trimmed.
        userEventAttendee.setUserId(getString(json,FIELD_USER_ID,null));
        userEventAttendee.setEventId(getString(json,FIELD_EVENT_ID,null));
        userEventAttendee.setEventAttendeeId(getString(json,FIELD_EVENT_ATTENDEE_ID,null));

        return userEventAttendee;
    }

    @Override
    public JSONMap convert(UserEventAttendee userEventAttendee)
    {
        JSONMap json = new SimpleJSONMap();

        // Unlike the other writers here, this one puts every field without a null check, so a null
        // id is passed straight to put.
        json.put(FIELD_USER_ID,userEventAttendee.getUserId());
        json.put(FIELD_EVENT_ID,userEventAttendee.getEventId());
        json.put(FIELD_EVENT_ATTENDEE_ID,userEventAttendee.getEventAttendeeId());

        return json;
    }

}
