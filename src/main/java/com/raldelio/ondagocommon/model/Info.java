/*
 * Describes one labelled entry made of an id, a name, a type string and a value, with the name and
 * value held as MultiValue<String>. The public constants are fixed type strings for the type
 * field. The class is marked deprecated and only stores data. Equality covers the four descriptive
 * fields but not the hidden flag.
 */
package com.raldelio.ondagocommon.model;

@Deprecated
public class Info {
	
	public static final String ADDRESS = "address";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String MOBILE = "mobile";
	public static final String URL = "url";
	public static final String FACEBOOK = "facebook";
	public static final String TWITTER = "twitter";
	public static final String NUMBER = "number";
	public static final String IMAGES = "images";
	public static final String FAX = "fax";
	public static final String PAYMENT_METHOD = "payment_method";
	public static final String TEXT = "text";
	public static final String DURATION = "duration";
	public static final String DISTANCE = "distance";
	public static final String WEIGHT = "weight";
	public static final String POSITION = "position";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String DATE_TIME = "date_time";
	public static final String ELEVATION = "elevation";
	public static final String BOOLEAN = "boolean";
	public static final String CHART = "chart";
	public static final String TRAIL_STATUS = "trailStatus";

	private String id;
	private MultiValue<String> name;
	// values may be of type text, address, url, number, etc...
	private String type;
	private MultiValue<String> value;

	/**
	 * Defaults to false, so a new Info is visible until it is explicitly hidden.
	 */
	private boolean hidden = false;

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public MultiValue<String> getValue() {
		return value;
	}

	public void setValue(MultiValue<String> value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Whether this info is hidden or not
	 */
	public boolean isHidden() {
		return hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Combines id, name, type and value with the multiply-by-31 scheme, and a null field
	 * contributes 0. hidden is left out, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/**
	 * Two Infos are equal when id, name, type and value all match, and a null field matches only
	 * another null. hidden is not compared, so instances that differ only in visibility are equal
	 * and hash the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The getClass test above means a subclass instance never equals an Info, so this cast
		// cannot fail.
		Info other = (Info) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

}
