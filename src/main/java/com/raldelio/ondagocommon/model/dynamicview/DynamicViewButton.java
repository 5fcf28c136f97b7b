/*
 * Adds to a dynamic view the button's text, its text size and color, and the script for clicks.
 * All are plain fields with no behavior.
 */
package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A button; onClick is the script run when it is clicked.
 */
public class DynamicViewButton extends DynamicView {
	private MultiValue<String> text;
	/**
	 * An int, so it reads 0 when the data never sets it.
	 */
	private int textSize;
	private Color textColor;
	/**
	 * Kept as unparsed script text, and null when no click script is set.
	 */
	private String onClick;

	public MultiValue<String> getText() {
		return text;
	}

	public void setText(MultiValue<String> text) {
		this.text = text;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}
}
