/*
 * Serializable holder for one piece of a section: a MultiValue of Serializable values, a Type that
 * tells how to read the value, and bold, italic and underline flags. Setters store values with no
 * checks.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.utils.EnumUtils;

import java.io.Serializable;

/**
 * One piece of a section: a value, the kind of data it holds and its text styles.
 */
public class MapObjectSectionContent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Tells how to read and show the value. fromString maps a raw string to a constant through
	 * EnumUtils.getEnumFromString.
	 */
	public enum Type {
		TEXT, NUMBER, BOOLEAN, DATE, DATE_TIME, TIME, DISTANCE, LENGTH, DURATION, ELEVATION, SPEED, EMAIL, PHONE, URL;

		public static Type fromString(String rawValue) {
			return EnumUtils.getEnumFromString(Type.class, rawValue);
		}
	}

	/**
	 * The Serializable element type keeps the whole content serializable, whatever kind of value
	 * it holds.
	 */
	private MultiValue<Serializable> value;
	private Type type;
	/**
	 * The three style flags are false until set.
	 */
	private boolean bold;
	private boolean italic;
	private boolean underline;

	public MapObjectSectionContent() {}

	public MultiValue<Serializable> getValue() {
		return value;
	}

	public void setValue(MultiValue<Serializable> value) {
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

}
