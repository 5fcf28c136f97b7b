/*
 * Holds the complete look of one map element: icon, offsets, stroke and fill, label styling, zoom
 * range, symbol and text anchor, each set and read through its own accessor pair.
 * convertToMapStyle copies a subset of these fields into a MapStyle, and createFromStyle builds a
 * new instance from any NewMapControlStyle by reading its getters. equals and hashCode both cover
 * the same set of fields, so two styles built with the same values compare equal and hash alike.
 * Values are stored as given, except the minimum zoom, which passes through the interface's
 * validity check first.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Symbol;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;

import java.util.Arrays;

public class GenericNewMapControlStyle implements NewMapControlStyle {
	
	private GenericBitmap icon;

	private String id;

	private Point originOffset;

	private boolean scalable;

	private double strokeWidth;

	private Color fillColor;

	private Color strokeColor;

	/**
	 * Dash lengths in absolute units; GenericShape divides each entry by the stroke width before
	 * writing it to a feature.
	 */
	private float[] strokePattern;

	private boolean scalableStrokeWidth;

	private int radius;

	private Color labelColor;

	private int labelFontSize;

	private Point labelOriginOffset;

	/**
	 * Set only through setMinOSMZoom, so it always holds the value returned by
	 * NewMapControlStyle.checkIfOSMZoomIsValid rather than the raw argument.
	 */
	private float minOSMZoom;

	private float maxOSMZoom;

	private boolean alwaysVisible;

	private Symbol symbol;
	
	private Color labelOutlineColor;
	
	private float labelOutlineWidth;

	private String textAnchor;
	
	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * @return <tt>true</tt> if the style is registerable, so if an icon is
	 *         defined
	 */
	@Override
	public boolean isRegisterable() {
		return icon != null;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public GenericBitmap getIcon() {
		return icon;
	}

	public void setIcon(GenericBitmap icon) {
		this.icon = icon;
	}

	@Override
	public Point getOriginOffset() {
		return originOffset;
	}

	public void setOriginOffset(Point originOffset) {
		this.originOffset = originOffset;
	}

	@Override
	public boolean isScalable() {
		return scalable;
	}

	public void setScalable(boolean scalable) {
		this.scalable = scalable;
	}

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(double strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	@Override
	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	@Override
	public float[] getStrokePattern() {
		return strokePattern;
	}

	/**
	 * The array is kept by reference, not copied, so later changes to the caller's array show up
	 * here and in equals and hashCode, which compare its contents.
	 */
	public void setStrokePattern(float[] strokePattern) {
		this.strokePattern = strokePattern;
	}

	@Override
	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	
	@Override
	public boolean isScalableStrokeWidth() {
		return scalableStrokeWidth;
	}

	public void setScalableStrokeWidth(boolean scalableStrokeWidth) {
		this.scalableStrokeWidth = scalableStrokeWidth;
	}
	
	@Override
	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
	
	@Override
	public Color getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(Color labelColor) {
		this.labelColor = labelColor;
	}
	
	@Override
	public int getLabelFontSize() {
		return labelFontSize;
	}

	public void setLabelFontSize(int labelFontSize) {
		this.labelFontSize = labelFontSize;
	}

	@Override
	public Point getLabelOriginOffset() {
		return labelOriginOffset;
	}

	public void setLabelOriginOffset(Point labelOriginOffset) {
		this.labelOriginOffset = labelOriginOffset;
	}
	
	@Override
	public float getMinOSMZoom() {
		return minOSMZoom;
	}

	/**
	 * The stored value is whatever checkIfOSMZoomIsValid returns for the argument, not necessarily
	 * the argument itself.
	 */
	public void setMinOSMZoom(float zoom) {
		this.minOSMZoom = NewMapControlStyle.checkIfOSMZoomIsValid(zoom);
	}

	@Override
	public float getMaxOSMZoom() {
		return maxOSMZoom;
	}

	/**
	 * Unlike the minimum, the maximum is stored without any check.
	 */
	public void setMaxOSMZoom(float maxOSMZoom) {
		this.maxOSMZoom = maxOSMZoom;
	}

	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}

	public void setAlwaysVisible(boolean alwaysVisible) {
		this.alwaysVisible = alwaysVisible;
	}
	
	@Override
	public Color getLabelOutlineColor() {
		return labelOutlineColor;
	}

	public void setLabelOutlineColor(Color labelOutlineColor) {
		this.labelOutlineColor = labelOutlineColor;
	}
	
	@Override
	public float getLabelOutlineWidth() {
		return labelOutlineWidth;
	}

	public void setLabelOutlineWidth(float labelOutlineWidth) {
		this.labelOutlineWidth = labelOutlineWidth;
	}
	
	@Override
	public String getTextAnchor() {
		return textAnchor;
	}
	
	public void setTextAnchor(String textAnchor) {
		this.textAnchor = textAnchor;
	}

	/**
	 * Builds a new MapStyle on each call, copying the id, icon, offsets, stroke, fill, radius,
	 * label offset and zoom range; fields this method does not set keep MapStyle's defaults.
	 */
	public MapStyle convertToMapStyle() {
		MapStyle result = new MapStyle();
		result.setId(id);
		result.setImageBitmap(icon);
		result.setSelectedImageBitmap(icon); //TODO define/compute the selected image
		result.setOriginOffset(originOffset);
		// MapStyle takes the scalable flag as a number: true becomes 1 and false becomes 0.
		result.setScalable(scalable ? 1 : 0);
		// The double width is rounded half up to an int, e.g. 2.5 gives 3 and 2.4 gives 2.
		result.setStrokeWidth((int) Math.round(strokeWidth));
		result.setStrokeColor(strokeColor);
		result.setStrokePattern(strokePattern);
		result.setFillColor(fillColor);
		result.setScalableStrokeWidth(scalableStrokeWidth);
		result.setRadius(radius);
		result.setLabelOriginOffset(labelOriginOffset);
		result.setMinZoom(minOSMZoom);
		result.setMaxZoom(maxOSMZoom);
		
		return result;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so each flag
		// changes the hash differently.
		result = prime * result + (alwaysVisible ? 1231 : 1237);
		result = prime * result
				+ ((fillColor == null) ? 0 : fillColor.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((labelColor == null) ? 0 : labelColor.hashCode());
		result = prime * result + labelFontSize;
		result = prime
				* result
				+ ((labelOriginOffset == null) ? 0 : labelOriginOffset.hashCode());
		result = prime
				* result
				+ ((labelOutlineColor == null) ? 0 : labelOutlineColor.hashCode());
		// Floats are hashed through their bit patterns, which matches the bit-level comparison in
		// equals.
		result = prime * result + Float.floatToIntBits(labelOutlineWidth);
		result = prime * result + Float.floatToIntBits(maxOSMZoom);
		result = prime * result + Float.floatToIntBits(minOSMZoom);
		result = prime * result
				+ ((originOffset == null) ? 0 : originOffset.hashCode());
		result = prime * result + radius;
		result = prime * result + (scalable ? 1231 : 1237);
		result = prime * result + (scalableStrokeWidth ? 1231 : 1237);
		result = prime * result
				+ ((strokeColor == null) ? 0 : strokeColor.hashCode());
		result = prime * result + Arrays.hashCode(strokePattern);
		// The 64-bit pattern of strokeWidth is folded into an int by XOR-ing its high and low
		// halves, as Double.hashCode does.
		long temp;
		temp = Double.doubleToLongBits(strokeWidth);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((textAnchor == null) ? 0 : textAnchor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass is never equal to an instance of
		// this class, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		GenericNewMapControlStyle other = (GenericNewMapControlStyle) obj;
		if (alwaysVisible != other.alwaysVisible)
			return false;
		if (fillColor == null) {
			if (other.fillColor != null)
				return false;
		} else if (!fillColor.equals(other.fillColor))
			return false;
		if (icon == null) {
			if (other.icon != null)
				return false;
		} else if (!icon.equals(other.icon))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (labelColor == null) {
			if (other.labelColor != null)
				return false;
		} else if (!labelColor.equals(other.labelColor))
			return false;
		if (labelFontSize != other.labelFontSize)
			return false;
		if (labelOriginOffset == null) {
			if (other.labelOriginOffset != null)
				return false;
		} else if (!labelOriginOffset.equals(other.labelOriginOffset))
			return false;
		if (labelOutlineColor == null) {
			if (other.labelOutlineColor != null)
				return false;
		} else if (!labelOutlineColor.equals(other.labelOutlineColor))
			return false;
		// Comparing bit patterns makes NaN equal to NaN and treats 0.0f and -0.0f as different,
		// unlike ==.
		if (Float.floatToIntBits(labelOutlineWidth) != Float
				.floatToIntBits(other.labelOutlineWidth))
			return false;
		if (Float.floatToIntBits(maxOSMZoom) != Float
				.floatToIntBits(other.maxOSMZoom))
			return false;
		if (Float.floatToIntBits(minOSMZoom) != Float
				.floatToIntBits(other.minOSMZoom))
			return false;
		if (originOffset == null) {
			if (other.originOffset != null)
				return false;
		} else if (!originOffset.equals(other.originOffset))
			return false;
		if (radius != other.radius)
			return false;
		if (scalable != other.scalable)
			return false;
		if (scalableStrokeWidth != other.scalableStrokeWidth)
			return false;
		if (strokeColor == null) {
			if (other.strokeColor != null)
				return false;
		} else if (!strokeColor.equals(other.strokeColor))
			return false;
		// Arrays.equals treats two null patterns as equal and compares non-null ones element by
		// element.
		if (!Arrays.equals(strokePattern, other.strokePattern))
			return false;
		if (Double.doubleToLongBits(strokeWidth) != Double
				.doubleToLongBits(other.strokeWidth))
			return false;
		if (textAnchor == null) {
			if (other.textAnchor != null)
				return false;
		} else if (!textAnchor.equals(other.textAnchor))
			return false;
		return true;
	}
	
	/**
	 * Copies the drawing attributes through the setters, so the minimum zoom is passed through the
	 * validity check again; the id, symbol, visibility flag, outline width and text anchor are not
	 * read from the source and keep their default values.
	 */
	public static GenericNewMapControlStyle createFromStyle(NewMapControlStyle style) {
		GenericNewMapControlStyle result = new GenericNewMapControlStyle();
		result.setFillColor(style.getFillColor());
		result.setIcon(style.getIcon());
		result.setLabelColor(style.getLabelColor());
		result.setLabelFontSize(style.getLabelFontSize());
		result.setLabelOriginOffset(style.getLabelOriginOffset());
		result.setLabelOutlineColor(style.getLabelOutlineColor());
		result.setMaxOSMZoom(style.getMaxOSMZoom());
		result.setMinOSMZoom(style.getMinOSMZoom());
		result.setOriginOffset(style.getOriginOffset());
		result.setRadius(style.getRadius());
		result.setScalable(style.isScalable());
		result.setScalableStrokeWidth(style.isScalableStrokeWidth());
		result.setStrokeColor(style.getStrokeColor());
		result.setStrokePattern(style.getStrokePattern());
		result.setStrokeWidth(style.getStrokeWidth());
		return result;
	}
}
