/*
 * Adds text, a line count, a style, a text size and a color to a dynamic view, all held as plain
 * fields.
 */
package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * A text; the text may hold script expressions, evaluated when the view is built.
 */
public class DynamicViewLabel extends DynamicView {
	private MultiValue<String> text;
	/**
	 * An int, so it reads 0 when the line count is never set.
	 */
	private int nbLines;
	/**
	 * A free-form string rather than an enum, so no style value is checked here.
	 */
	private String style;
	private int textSize;
	/**
	 * Stays null when no color is given.
	 */
	private Color color;

	public MultiValue<String> getText() {
		return text;
	}

	public void setText(MultiValue<String> text) {
		this.text = text;
	}

	public int getNbLines() {
		return nbLines;
	}

	public void setNbLines(int nbLines) {
		this.nbLines = nbLines;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
