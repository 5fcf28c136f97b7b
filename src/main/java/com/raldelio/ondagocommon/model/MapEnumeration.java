/*
 * Pairs a serializable value with a multi-language label, comparing and hashing on both, while its
 * text form shows only the value.
 */
package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * One entry of a map's list of choices (trail difficulties, directions, types): the stored value
 * and the label shown for it.
 */
public class MapEnumeration<VALUE_TYPE extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound to Serializable so an entry can be serialized along with its value.
	 */
	private VALUE_TYPE value;
	private MultiValue<String> label;

	public MapEnumeration() {}

	public MapEnumeration(VALUE_TYPE value, MultiValue<String> label) {
		this.value = value;
		this.label = label;
	}

	public VALUE_TYPE getValue() {
		return value;
	}

	public void setValue(VALUE_TYPE value) {
		this.value = value;
	}

	public MultiValue<String> getLabel() {
		return label;
	}

	public void setLabel(MultiValue<String> label) {
		this.label = label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields equals compares, counting a null one as 0, so equal entries
		// hash alike.
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Compares exact classes, so an instance of a subclass never equals a plain
		// MapEnumeration.
		if (getClass() != obj.getClass()) return false;
		MapEnumeration<?> other = (MapEnumeration<?>) obj;
		if (label == null) {
			if (other.label != null) return false;
		} else if (!label.equals(other.label)) return false;
		if (value == null) {
			if (other.value != null) return false;
		} else if (!value.equals(other.value)) return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the value alone, or "null" when it is unset; the label never appears.
		return String.valueOf(value);
	}

}
