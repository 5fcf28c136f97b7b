/*
 * Serializable holder for one legend item: a MultiValue name and its stroke color, dash pattern
 * and width. The getters and setters do no checks.
 */
package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * One item of a legend: a name and the stroke (color, dash pattern, width) it stands for.
 */
public class MapLegendItem implements Serializable {

	/**
	 * The fixed version lets serialized items be read back while the class keeps a compatible
	 * shape; Java would otherwise compute a version from the class members.
	 */
	private static final long serialVersionUID = 1L;

	private MultiValue<String> name;
	private Color color;
	/**
	 * Kept and returned by reference, so a change to the array a caller got shows up in this item.
	 */
	private float[] strokePattern;
	/**
	 * Zero until set, because the setter accepts any int without checking a range.
	 */
	private int strokeWidth;

	public MapLegendItem() {}

	public MultiValue<String> getName() {
		return name;
	}

	public void setName(MultiValue<String> name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float[] getStrokePattern() {
		return strokePattern;
	}

	public void setStrokePattern(float[] strokePattern) {
		this.strokePattern = strokePattern;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

}
