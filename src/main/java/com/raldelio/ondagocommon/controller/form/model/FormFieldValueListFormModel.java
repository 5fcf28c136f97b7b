/*
 * Adapts a list of FormFieldValue entries to the FormModelObject interface so form code can read
 * and write fields by id. Every accessor goes through findValue, a linear scan that compares the
 * name with each entry's form field id. Writes change the matched entry in place.
 */
package com.raldelio.ondagocommon.controller.form.model;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.model.form.FormFieldValue;

import java.text.SimpleDateFormat;
import java.util.List;

public class FormFieldValueListFormModel implements FormModelObject {
	private final List<FormFieldValue> values;
	
	public FormFieldValueListFormModel(List<FormFieldValue> values) {
		super();
		this.values = values;
	}

	/**
	 * The cast is unchecked, so a wrong T only fails where the caller uses the result. A missing
	 * field or a null name yields null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		FormFieldValue val = this.findValue(name);
		if (val != null) {
			return (T)val.getValue();
		} else {
			return null;
		}
	}

	/**
	 * An unknown name is ignored rather than added, because the list is never extended here.
	 */
	public <T> void set(String name, T value) {
		FormFieldValue val = this.findValue(name);
		if (val != null) {
			val.setValue(value);
		}
	}

	public boolean hasField(String name) {
		return this.findValue(name) != null ? true : false;
	}

	public FormFieldValue getFormFieldValue(String name) {
		FormFieldValue val = this.findValue(name);
		return val;
	}

	/**
	 * Returns null when the list or the name is null. With duplicate ids the first matching entry
	 * wins.
	 */
	private FormFieldValue findValue(String name) {
		if (this.values != null && name != null) {
			for (FormFieldValue value: this.values) {
				if (name.equals(value.getFormFieldId())) {
					return value;
				}
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on the values list, so two models over equal lists compare
		// equal.
		result = prime * result + ((values == null) ? 0 : values.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FormFieldValueListFormModel other = (FormFieldValueListFormModel) obj;
		if (values == null) {
			if (other.values != null)
				return false;
		} else if (!values.equals(other.values))
			return false;
		return true;
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		return null;
	}
}
