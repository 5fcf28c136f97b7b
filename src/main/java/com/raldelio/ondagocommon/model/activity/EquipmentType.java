package com.raldelio.ondagocommon.model.activity;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A kind of equipment (bike, shoes...), chosen from a list when an equipment is edited.
 */
public class EquipmentType {
	private String id;
	private MultiValue<String> name;
	private String iconUrl;
	private boolean active;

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
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
