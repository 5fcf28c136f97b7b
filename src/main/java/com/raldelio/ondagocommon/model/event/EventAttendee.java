/*
 * Holds an attendee's id, first and last name, gender and linked user id as plain strings, stored
 * as given with no checks; there is no equals or hashCode, so attendees compare by identity.
 */
package com.raldelio.ondagocommon.model.event;

/**
 * A registered attendee of an event, linked to a user once claimed.
 */
public class EventAttendee {
	private String id;
	private String firstName;
	private String lastName;
	private String gender;
	private String userId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
