/*
 * Carries one change record as a mutable bean: identifiers locating the change from publisher down
 * to form field, a timestamp, the old and new values, a message and the acting user. Every field
 * starts at null or 0 and is filled only through setters. No field is checked, linked to another
 * or derived, so callers must set each one they later read.
 */
package com.raldelio.ondagocommon.model;

/**
 * One log line written when a form field event fires: who changed which field of which map
 * object, when, and the old and new values.
 */
public class LogEntry {

	private String id;
	/**
	 * Stays 0 until setTimestamp is called; its unit is whatever the writer passes.
	 */
	private long timestamp;
	private String publisherId;
	private String bundleId;
	private String mapId;
	private String mapObjectId;
	private String formFieldId;
	private String qualifier;
	/**
	 * The old value is kept as text, while value below may hold any object; nothing here converts
	 * one into the other.
	 */
	private String oldValue;
	private Object value;
	private String message;
	/**
	 * The user is recorded twice, by id and by display name, and the two are set separately, so
	 * nothing keeps them in step.
	 */
	private String userId;
	private String userDisplayName;

	public LogEntry() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getMapObjectId() {
		return mapObjectId;
	}

	public void setMapObjectId(String mapObjectId) {
		this.mapObjectId = mapObjectId;
	}

	public String getFormFieldId() {
		return formFieldId;
	}

	public void setFormFieldId(String formFieldId) {
		this.formFieldId = formFieldId;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

}
