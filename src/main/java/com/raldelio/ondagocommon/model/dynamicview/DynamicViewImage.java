/*
 * Adds a width, a height and a source URL to a dynamic view, as plain fields.
 */
package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.MultiValue;

/**
 * An image loaded from a URL that may hold script expressions.
 */
public class DynamicViewImage extends DynamicView {
	/**
	 * Width and height are ints, so they read 0 when the data leaves them unset.
	 */
	private int width;
	private int height;
	private MultiValue<String> sourceUrl;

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

	public MultiValue<String> getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(MultiValue<String> sourceUrl) {
		this.sourceUrl = sourceUrl;
	}
}
