/*
 * Describes a row container: its background color, width and height, alignment, spacing, and the
 * child views it holds.
 */
package com.raldelio.ondagocommon.model.dynamicview;

import com.raldelio.ondagocommon.model.Color;

import java.util.List;

/**
 * A layout placing its children side by side, spacing pixels apart.
 */
public class DynamicViewHorizontalLayout extends DynamicView {
	private Color backgroundColor;
	/**
	 * Width and height are ints, so they read 0 when never set.
	 */
	private int width;
	private int height;
	/**
	 * A free-form string rather than an enum, so no alignment value is checked here.
	 */
	private String alignment;
	private int spacing;
	/**
	 * Children may be any DynamicView subclass, including other layouts, so layouts can nest. The
	 * list reference is stored and returned as is.
	 */
	private List<DynamicView> children;

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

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

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public List<DynamicView> getChildren() {
		return children;
	}

	public void setChildren(List<DynamicView> children) {
		this.children = children;
	}
}
