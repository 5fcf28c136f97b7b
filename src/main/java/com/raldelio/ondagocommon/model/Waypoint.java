package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.Serializable;

/**
 * A stop of a route. Changes to name, label and location are broadcast through notifyChanges,
 * and only when the new value differs from the old one.
 */
public class Waypoint extends ObservableObjectImpl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String label;
	private MultiValue<String> name;
	private Location location;
	private boolean nameFromLocation;

	public Waypoint() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		if (!ObjectUtils.areValuesEqual(this.label, label)) {
			String oldValue = this.label;
			this.label = label;
			notifyChanges("label", oldValue, label);
		}
	}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		if (!ObjectUtils.areValuesEqual(this.name, name)) {
			MultiValue<String> oldValue = this.name;
			this.name = name;
			notifyChanges("name", oldValue, name);
		}
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		if (!ObjectUtils.areValuesEqual(this.location, location)) {
			Location oldValue = this.location;
			this.location = location;
			notifyChanges("location", oldValue, location);
		}
	}

	/**
	 * True when the name was derived from the location (e.g. "lat, lng") rather than chosen.
	 */
	public boolean isNameFromLocation() {
		return nameFromLocation;
	}

	public void setNameFromLocation(boolean nameFromLocation) {
		this.nameFromLocation = nameFromLocation;
	}

}
