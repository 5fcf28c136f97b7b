/*
 * Holds a spacer's width and height as plain ints, both 0 until set and never range-checked.
 */
package com.raldelio.ondagocommon.model.dynamicview;

/**
 * An empty space of a fixed size.
 */
public class DynamicViewSpacer extends DynamicView {
	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
