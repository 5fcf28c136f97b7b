/*
 * Pairs a role id and a localized name with an int visibility level and a list of Permission
 * values.
 */
package com.raldelio.ondagocommon.model.security;

import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.security.Permission;

import java.util.List;

/**
 * A role given to users: its permissions and the visibility level of what its members create.
 */
public class Role {
	private String id;
	private MultiValue<String> name;
	/**
	 * 0 until set, and nothing in this class interprets the level.
	 */
	private int visibilityLevel;
	/**
	 * Null until set, and the setter keeps the caller's list reference.
	 */
	private List<Permission> permissions;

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

	public int getVisibilityLevel() {
		return visibilityLevel;
	}

	public void setVisibilityLevel(int visibilityLevel) {
		this.visibilityLevel = visibilityLevel;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}
}
