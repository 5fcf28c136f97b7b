/*
 * Base type for user messages, keeping the shared text, activity window, topic and action, and
 * letting the form layer read and write a few properties by name. Only the messageRead setter
 * reports its change, through notifyChanges from ObservableObjectImpl; every other setter assigns
 * without notifying. get, set and hasField recognize the same four names (id, title, message,
 * messageRead), so a new bindable field has to be added to all three.
 */
package com.raldelio.ondagocommon.model.messaging;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A message received by the user. It is shown only between its active start and end times (0 for
 * no bound) and, with a center location, only within the active radius around it. The detail
 * form binds its "title" and "message" fields.
 */
public abstract class Message extends ObservableObjectImpl implements FormModelObject {

	/**
	 * fromString delegates to EnumUtils.getEnumFromString, so the parsing rules and the result for
	 * unknown text come from that helper.
	 */
	public static enum Action {
		NO_ACTION,
		DELETE_TOPIC;

		public static Action fromString(String s) {
			return EnumUtils.getEnumFromString(Action.class, s);
		}
	}

	private String id;
	private int formatVersion;
	private MultiValue<String> title;
	private MultiValue<String> message;
	private long activeStartTime;
	private long activeEndTime;
	private Location activeCenterLocation;
	private double activeRadiusFromCenter;
	private boolean dataOnly;
	private boolean messageRead;
	private String topicId;
	/**
	 * Defaults to NO_ACTION, so the action is non-null unless setAction is called with null.
	 */
	private Action action = Action.NO_ACTION;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFormatVersion() {
		return formatVersion;
	}

	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public MultiValue<String> getMessage() {
		return message;
	}

	public void setMessage(MultiValue<String> message) {
		this.message = message;
	}

	public long getActiveStartTime() {
		return activeStartTime;
	}

	public void setActiveStartTime(long activeStartTime) {
		this.activeStartTime = activeStartTime;
	}

	public long getActiveEndTime() {
		return activeEndTime;
	}

	public void setActiveEndTime(long activeEndTime) {
		this.activeEndTime = activeEndTime;
	}

	public Location getActiveCenterLocation() {
		return activeCenterLocation;
	}

	public void setActiveCenterLocation(Location activeCenterLocation) {
		this.activeCenterLocation = activeCenterLocation;
	}

	public double getActiveRadiusFromCenter() {
		return activeRadiusFromCenter;
	}

	public void setActiveRadiusFromCenter(double activeRadiusFromCenter) {
		this.activeRadiusFromCenter = activeRadiusFromCenter;
	}

	public boolean isDataOnly() {
		return dataOnly;
	}

	public void setDataOnly(boolean dataOnly) {
		this.dataOnly = dataOnly;
	}

	public boolean isMessageRead() {
		return messageRead;
	}

	public void setMessageRead(boolean messageRead) {
		// The old value is read before the assignment so listeners receive both values.
		// notifyChanges runs on every call, including when the value does not change.
		boolean _old = this.messageRead;
		this.messageRead = messageRead;
		notifyChanges("messageRead", _old, messageRead);
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public Object get(String property) {
		if ("id".equals(property)) {
			return this.getId();
		} else if ("title".equals(property)) {
			return this.getTitle();
		} else if ("message".equals(property)) {
			return this.getMessage();
		} else if ("messageRead".equals(property)) {
			return this.isMessageRead();
		}
		// Returns null for unknown names and also for known properties whose value is null, so use
		// hasField to tell the two apart.
		return null;
	}

	@Override
	public <T> void set(String property, T value) {
		if ("id".equals(property)) {
			this.setId((String) value);
		} else if ("title".equals(property)) {
			// The cast checks only for MultiValue, so a MultiValue holding non-String values is
			// accepted here.
			this.setTitle((MultiValue<String>) value);
		} else if ("message".equals(property)) {
			this.setMessage((MultiValue<String>) value);
		} else if ("messageRead".equals(property)) {
			// A null value throws NullPointerException when unboxed for the primitive parameter,
			// and a non-Boolean value throws ClassCastException. Names not listed above are
			// ignored without error.
			this.setMessageRead((Boolean) value);
		}
	}

	@Override
	public boolean hasField(String property) {
		return "id".equals(property) ||
			   "title".equals(property) ||
			   "message".equals(property) ||
			   "messageRead".equals(property);
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		// No date formats are declared, and callers get null rather than an empty list.
		return null;
	}
}
