/*
 * Observable status template for trails or points of interest. It holds a code, titles, a color
 * and a MultiValue of styles. Only statusString and style report their changes through
 * notifyChanges, and they are the only properties the FormModelObject methods get, set or
 * recognise. Other fields have plain setters that notify no one.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * A status a publisher can give to its trails or points of interest: a code, the status text
 * shown, its color and the style applied to the objects, by style key. As a form model it exposes
 * "statusString" and "style".
 */
public class MapObjectStatusTemplate extends ObservableObjectImpl implements FormModelObject {

	public enum Type {
		TRAIL, POI
	}

	private String id;
	private String code;
	private MultiValue<String> title;
	private MultiValue<String> statusString;
	private Color color;
	private MultiValue<MapStyle> style;
	private Type type;

	public MapObjectStatusTemplate() {}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public MultiValue<String> getStatusString() {
		return statusString;
	}

	public void setStatusString(MultiValue<String> statusString) {
		// The old value is kept before the assignment so that observers receive both the old and
		// the new value.
		MultiValue<String> _old = this.statusString;
		this.statusString = statusString;
		notifyChanges("statusString", _old, statusString);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public MultiValue<MapStyle> getStyle() {
		return style;
	}

	public void setStyle(MultiValue<MapStyle> style) {
		// Same pattern as setStatusString: old value, assignment, then notification under the
		// "style" name.
		MultiValue<MapStyle> _old = this.style;
		this.style = style;
		notifyChanges("style", _old, style);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public Object get(String property) {
		// Any name other than the two form fields returns null, including the names of real fields
		// such as title or color.
		if ("statusString".equals(property)) {
			return this.getStatusString();
		} else if ("style".equals(property)) {
			return this.getStyle();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void set(String property, T value) {
		// Goes through the setters so that form edits notify observers. A value that is not a
		// MultiValue fails the cast with ClassCastException, and unknown names are ignored.
		if ("statusString".equals(property)) {
			this.setStatusString((MultiValue<String>) value);
		} else if ("style".equals(property)) {
			this.setStyle((MultiValue<MapStyle>) value);
		}
	}

	@Override
	public boolean hasField(String property) {
		// Lists the same two names that get and set handle; keep the three methods in step.
		return "statusString".equals(property) ||
			   "style".equals(property);
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		// Returns null, since neither form field holds a date.
		return null;
	}

}
