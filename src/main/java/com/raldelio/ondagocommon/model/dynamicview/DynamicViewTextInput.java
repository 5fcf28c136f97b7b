/*
 * Holds a text input's placeholder, width and mandatory flag as plain properties, with no
 * validation of any of them.
 */
package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A text field, with a placeholder that may hold script expressions.
 */
public class DynamicViewTextInput extends DynamicView {
	private MultiValue<String> placeHolder;
	private int width;
	/**
	 * Defaults to false, so an input is optional unless setMandatory(true) is called; width
	 * likewise starts at 0.
	 */
	private boolean mandatory;

	public MultiValue<String> getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(MultiValue<String> placeHolder) {
		this.placeHolder = placeHolder;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
