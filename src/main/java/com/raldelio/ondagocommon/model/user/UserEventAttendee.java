/*
 * Joins three ids: a user, an event, and that user's attendee record within the event.
 */
package com.raldelio.ondagocommon.model.user;

/**
 * Links a user to the attendee it is for an event.
 */
public class UserEventAttendee {
	private String userId;
	private String eventId;
	/**
	 * Identifies the attendee within the event given by eventId.
	 */
	private String eventAttendeeId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventAttendeeId() {
		return eventAttendeeId;
	}

	public void setEventAttendeeId(String eventAttendeeId) {
		this.eventAttendeeId = eventAttendeeId;
	}
}
