/*
 * Exposes a JSONMap through the FormModelObject interface by passing get, set and hasField on to
 * it. A null map makes get return null, set do nothing and hasField return false. A null name is
 * handled the same way by get and set.
 */
package com.raldelio.ondagocommon.controller.form.model;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.json.JSONMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class JSONMapFormModel implements FormModelObject {
	private final static List<SimpleDateFormat> DATE_FORMAT_LIST = Arrays.asList(new SimpleDateFormat[]{
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd")
	});

	private final JSONMap jsonMap;
	
	public JSONMapFormModel(JSONMap jsonMap) {
		super();
		this.jsonMap = jsonMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String name) {
		T val = jsonMap != null && name != null ? jsonMap.<T>get(name) : null;
		return val;
	}

	@Override
	public <T> void set(String name, T value) {
		if (jsonMap != null && name != null) {
			jsonMap.<T>set(name, value);
		}
	}

	@Override
	public boolean hasField(String name) {
		// Unlike get and set, a null name is passed on to the map here.
		boolean hasField = jsonMap != null ? jsonMap.hasField(name) : false;
		return hasField;
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		return null;
	}

}
