package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * A width and a height. A side of -1 means unknown; reSizeToProportion fills it in.
 */
public class Size implements Serializable {

	private static final long serialVersionUID = 1L;

	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public Size copy() {
		return new Size(width, height);
	}

	/**
	 * Adjusts this size to the proportions of originalSize, keeping the known side: an unknown
	 * (-1) width is derived from the height, otherwise the height is derived from the width. When
	 * both sides are unknown nothing changes.
	 */
	public void reSizeToProportion(Size originalSize) {
		if (width == -1 && height == -1) {
			return;
		}
		if (width == -1) {
			width = originalSize.width * (height / originalSize.height);
		} else {
			height = originalSize.height * (width / originalSize.width);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(width);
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
		Size other = (Size) obj;
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Size(" + width + ", " + height + ")";
	}

}
