/*
 * Holds one legend line of a map layer: a MultiValue title and the stroke it is drawn with (color,
 * width and dash pattern). The getters and setters store and return values as given, with no
 * checks.
 */
package com.raldelio.ondagocommon.model;

/**
 * One legend line of a map layer: a title and the stroke it is drawn with.
 */
public class MapLayerEntry {

	private MultiValue<String> title;
	private Color strokeColor;
	private int strokeWidth;
	/**
	 * The array is stored and returned as the same reference, so changing the array a caller got
	 * also changes this entry.
	 */
	private float[] strokePattern;

	public MapLayerEntry() {}

	public MultiValue<String> getTitle() {
		return title;
	}

	public void setTitle(MultiValue<String> title) {
		this.title = title;
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float[] getStrokePattern() {
		return strokePattern;
	}

	public void setStrokePattern(float[] strokePattern) {
		this.strokePattern = strokePattern;
	}

}
