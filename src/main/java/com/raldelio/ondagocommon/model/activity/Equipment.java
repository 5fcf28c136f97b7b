/*
 * Models one equipment item. It is reached through typed getters and setters and through the
 * name-based get, set and hasField used for form binding. set forwards each property to the
 * matching typed setter, so a write from the form follows the same notification path as a direct
 * call. State lives only in the five fields, and the distance is kept as a whole count of meters.
 */
package com.raldelio.ondagocommon.model.activity;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A piece of equipment used for recorded activities, with the distance done with it. The form
 * binds its fields by name; the mileage field ("mileageMeters") reads the distance.
 * Observers are notified by the name, note and equipmentTypeId setters when the value changes.
 */
public class Equipment extends ObservableObjectImpl implements FormModelObject {
	private String id;
	private MultiValue<String> name;
	private MultiValue<String> note;
	private String equipmentTypeId;
	private long distanceInMeters;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		// The old value is captured before the field is overwritten so that listeners receive both
		// values. The notification fires on every call, even when the new name equals the old one.
		MultiValue<String> _old = this.name;
		this.name = name;
		notifyChanges("name", _old, name);
	}

	public MultiValue<String> getNote() {
		return note;
	}

	public void setNote(MultiValue<String> note) {
		MultiValue<String> _old = this.note;
		this.note = note;
		notifyChanges("note", _old, note);
	}

	public String getEquipmentTypeId() {
		return equipmentTypeId;
	}

	public void setEquipmentTypeId(String equipmentTypeId) {
		String _old = this.equipmentTypeId;
		this.equipmentTypeId = equipmentTypeId;
		notifyChanges("equipmentTypeId", _old, equipmentTypeId);
	}

	public long getDistanceInMeters() {
		return distanceInMeters;
	}

	public void setDistanceInMeters(long distanceInMeters) {
		this.distanceInMeters = distanceInMeters;
	}

	@Override
	public Object get(String property) {
		if ("id".equals(property)) {
			return this.getId();
		} else if ("name".equals(property)) {
			return this.getName();
		} else if ("note".equals(property)) {
			return this.getNote();
		} else if ("equipmentTypeId".equals(property)) {
			return this.getEquipmentTypeId();
		} else if ("mileageMeters".equals(property)) {
			return this.getDistanceInMeters();
		}
		return null;
	}

	@Override
	public <T> void set(String property, T value) {
		if ("id".equals(property)) {
			this.setId((String) value);
		} else if ("name".equals(property)) {
			this.setName((MultiValue<String>) value);
		} else if ("note".equals(property)) {
			this.setNote((MultiValue<String>) value);
		} else if ("equipmentTypeId".equals(property)) {
			this.setEquipmentTypeId((String) value);
		} else if ("mileageMeters".equals(property)) {
			// Any Number is accepted and truncated by longValue, so 1234.9 becomes 1234. Null
			// becomes 0.
			this.setDistanceInMeters(value != null ? ((Number) value).longValue() : 0L);
		}
	}

	@Override
	public boolean hasField(String property) {
		// Must name exactly the properties that get and set handle, or the form would treat a
		// handled property as absent.
		return "id".equals(property) ||
			   "name".equals(property) ||
			   "note".equals(property) ||
			   "equipmentTypeId".equals(property) ||
			   "mileageMeters".equals(property);
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		// Returns null rather than an empty list, since no field holds a date. Callers must handle
		// null.
		return null;
	}
}
