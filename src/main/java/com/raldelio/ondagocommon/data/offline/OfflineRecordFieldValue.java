/*
 * Holds one field of an offline record as a mutable bean: a field id, a field type name and an
 * untyped value. It can be built empty and filled through setters, or built with all three at
 * once. Equality and hashing both use all three fields, treat nulls as equal to each other, and
 * rely on the value's own equals and hashCode.
 */
package com.raldelio.ondagocommon.data.offline;

@Deprecated
public class OfflineRecordFieldValue {
	private String fieldId;
	private String fieldType;
	private Object value;
	
	public OfflineRecordFieldValue() {
		
	}
	
	public OfflineRecordFieldValue(String fieldId, String fieldType, Object value) {
		this.fieldId = fieldId;
		this.fieldType = fieldType;
		this.value = value;
	}
	
	public String getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	
	public String getFieldType() {
		return fieldType;
	}
	
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		// Standard 31-based combination over the three fields, with null counting as 0. When every
		// field is null, the result is 31*(31*(31*1+0)+0)+0 = 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
		result = prime * result + ((fieldType == null) ? 0 : fieldType.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		OfflineRecordFieldValue other = (OfflineRecordFieldValue) obj;
		if (fieldId == null) {
			if (other.fieldId != null)
				return false;
		} else if (!fieldId.equals(other.fieldId))
			return false;
		if (fieldType == null) {
			if (other.fieldType != null)
				return false;
		} else if (!fieldType.equals(other.fieldType))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public String toString() {
		String tmp;
		// A null value prints as "null", the same text that string concatenation would give.
		if (value == null) {
			tmp = "null";
		} else {
			tmp = value.toString();
		}
		return "OfflineRecordFieldValue [fieldId=" + fieldId + ", fieldType=" + fieldType + ", value=" + tmp + "]";
	}
}
