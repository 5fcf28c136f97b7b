/*
 * Adapts a MapStyle to NewMapControlStyle, resolving at construction the icon bitmap, the icon and
 * label offsets relative to the icon center, the OSM zoom bounds and an id. Getters forward to the
 * MapStyle and fall back to fixed defaults when it is null, such as stroke width 2.0, radius 10,
 * black stroke and label colors and a "center" text anchor. isRegisterable reports whether any
 * icon could be resolved. Equality and hashing compare icon presence rather than bitmap contents.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.utils.OSMUtils;

import java.util.UUID;

public class MapStyleNewMapControlStyle implements NewMapControlStyle {

	private final MapStyle style;

	/**
	 * The MapStyle id with dots replaced by underscores, or a random UUID when the style or its id
	 * is null, so two such instances get different ids and compare unequal.
	 */
	private final String id;

	/**
	 * Stays null when no image source applies or the style is null, which makes isRegisterable
	 * false.
	 */
	private GenericBitmap icon;

	private Point iconOriginOffset;

	private Point labelOriginOffset;

	/**
	 * An explicit OSM zoom wins, else the zoom scale is converted with the constructor's zoom,
	 * else 0; it stays 0 when the style is null.
	 */
	private float minOSMZoom;

	private float maxOSMZoom;

	public MapStyleNewMapControlStyle(MapStyle mapStyle, GenericBitmapRepository mapIconRepository, int zoom) {
		style = mapStyle;
		if (style != null) {
			// Order matters: the icon offset is taken from the resolved icon when it carries one,
			// so the icon must be extracted first.
			extractMapIconFromStyle(mapStyle, mapIconRepository);
			extractMapIconOriginOffsetFromStyle(mapStyle);
			extractLabelOriginOffsetFromStyle(mapStyle);
			minOSMZoom = mapStyle.getMinOSMZoom() != 0 ? mapStyle.getMinOSMZoom()
					: (mapStyle.getMinZoom() != 0 ? OSMUtils.zoomFromZoomScale(mapStyle.getMinZoom(), zoom) : 0);
			maxOSMZoom = mapStyle.getMaxOSMZoom() != 0 ? mapStyle.getMaxOSMZoom()
					: (mapStyle.getMaxZoom() != 0 ? OSMUtils.zoomFromZoomScale(mapStyle.getMaxZoom(), zoom) : 0);
			// Both bounds pass through NewMapControlStyle.checkIfOSMZoomIsValid before being
			// stored.
			minOSMZoom = NewMapControlStyle.checkIfOSMZoomIsValid(minOSMZoom);
			maxOSMZoom = NewMapControlStyle.checkIfOSMZoomIsValid(maxOSMZoom);
			if (mapStyle.getId() != null) {
				// For example, an id of "poi.bus" becomes "poi_bus".
				id = mapStyle.getId().replace(".", "_");
			} else {
				id = UUID.randomUUID().toString();
			}
		} else {
			id = UUID.randomUUID().toString();
		}
	}

	public Size getSize() {
		// Without a style the size is reported as -1 by -1.
		return style != null ? style.getSize() : new Size(-1, -1);
	}

	@Override
	public boolean isRegisterable() {
		return icon != null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public GenericBitmap getIcon() {
		return icon;
	}

	@Override
	public Point getOriginOffset() {
		// Null when the style was null, since the offset extraction only runs for a non-null
		// style.
		return iconOriginOffset;
	}

	@Override
	public boolean isScalable() {
		return style != null ? style.isScalable() : false;
	}

	@Override
	public double getStrokeWidth() {
		return style != null ? style.getStrokeWidth() : 2.0;
	}

	@Override
	public Color getStrokeColor() {
		return style != null ? style.getStrokeColor() : Color.BLACK;
	}

	@Override
	public float[] getStrokePattern() {
		return style != null ? style.getStrokePattern() : null;
	}

	@Override
	public Color getFillColor() {
		return style != null ? style.getFillColor() : null;
	}

	@Override
	public boolean isScalableStrokeWidth() {
		return style != null ? style.isScalableStrokeWidth() : false;
	}

	@Override
	public int getRadius() {
		return style != null ? (int) style.getRadius() : 10;
	}

	@Override
	public Color getLabelColor() {
		return style != null ? style.getTextColor() : Color.BLACK;
	}

	@Override
	public int getLabelFontSize() {
		return style != null ? style.getFontSize() : 10;
	}

	@Override
	public Point getLabelOriginOffset() {
		return labelOriginOffset;
	}

	@Override
	public Color getLabelOutlineColor() {
		return style != null ? style.getTextOutlineColor() : Color.BLACK;
	}

	@Override
	public float getLabelOutlineWidth() {
		return style != null ? style.getTextOutlineWidth() : 0;
	}

	@Override
	public String getTextAnchor() {
		return style != null ? style.getTextAlign() : "center";
	}

	@Override
	public float getMinOSMZoom() {
		return minOSMZoom;
	}

	@Override
	public float getMaxOSMZoom() {
		return maxOSMZoom;
	}

	/**
	 * Sources are tried in priority order: ready bitmap, local file, URL, chip, plain circle; the
	 * first that applies wins.
	 */
	private void extractMapIconFromStyle(MapStyle mapStyle, GenericBitmapRepository mapIconRepository) {
		if (mapStyle != null) {
			if (mapStyle.getImageBitmap() != null) {
				icon = mapStyle.getImageBitmap();
			} else if (mapStyle.getImageFileName() != null) {
				icon = mapIconRepository.getOrCreateMapIconFromLocalFile(mapStyle.getImageFileName(), mapStyle.getSize());
			} else if (mapStyle.getImageUrl() != null) {
				// Only the URL MultiValue's default value is used.
				NetworkUrl networkUrl = mapStyle.getImageUrl().getDefaultValue();
				icon = mapIconRepository.getOrCreateMapIconFromUrl(networkUrl, mapStyle.getSize());
			} else if (mapStyle.isChipStatus()) {
				icon = mapIconRepository.getOrCreateChip((int) mapStyle.getRadius(), mapStyle.getStrokeWidth(),
						mapStyle.getStrokeColor(), mapStyle.getFillColor(), mapStyle.getOpacity());
			} else if (mapStyle.isImageStyle()) {
				icon = mapIconRepository.getOrCreateCircle((int) mapStyle.getRadius(), mapStyle.getStrokeWidth(),
						mapStyle.getStrokeColor(), mapStyle.getFillColor(), mapStyle.getOpacity());
			}
		}
	}

	private void extractMapIconOriginOffsetFromStyle(MapStyle mapStyle) {
		// First check if the icon provide an origin for its origin offset
		// otherwise use the style ones.
		if (icon != null && icon.getSize() != null && icon.getOriginOffset() != null) {
			// Shifts the icon's own origin to be relative to its center: a 32x32 icon with origin
			// (16, 32) gives (0, 16).
			double x = icon.getOriginOffset().getX() - (icon.getSize().getWidth() / 2d);
			double y = icon.getOriginOffset().getY() - (icon.getSize().getHeight() / 2d);
			iconOriginOffset = new Point(x, y);
		}
		else if (mapStyle != null && mapStyle.getOriginOffset() != null) {
			Point origin = mapStyle.getOriginOffset();
			Size size = mapStyle.getSize();
			if (size != null) {
				// Same centering with the style's size: origin (10, 10) with size 20x40 gives (0,
				// -10).
				double x = origin.getX() - (size.getWidth() / 2f);
				double y = origin.getY() - (size.getHeight() / 2f);
				iconOriginOffset = new Point(x, y);
			} else {
				// An origin without a size cannot be centered, so it is dropped and (0, 0) is
				// used.
				iconOriginOffset = new Point(0d, 0d);
			}
		} else {
			iconOriginOffset = new Point(0d, 0d);
		}
	}

	/**
	 * Null when the style has no label offset; kept as given when there is no size; otherwise
	 * centered like the icon, so (10, 0) with size 20x40 gives (0, -20).
	 */
	private void extractLabelOriginOffsetFromStyle(MapStyle mapStyle) {
		Point computedLabelOriginOffset = null;
		if (mapStyle != null && mapStyle.getLabelOriginOffset() != null) {
			computedLabelOriginOffset = mapStyle.getLabelOriginOffset();
			Size size = mapStyle.getSize();
			if (computedLabelOriginOffset != null && size != null) {
				double x = computedLabelOriginOffset.getX() - (size.getWidth() / 2f);
				double y = computedLabelOriginOffset.getY() - (size.getHeight() / 2f);
				computedLabelOriginOffset = new Point(x, y);
			}
		}
		labelOriginOffset = computedLabelOriginOffset;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only whether an icon exists, to match equals, which never compares bitmap data.
		result = prime * result + ((icon == null) ? 0 : 1);
		result = prime * result + ((iconOriginOffset == null) ? 0 : iconOriginOffset.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((labelOriginOffset == null) ? 0 : labelOriginOffset.hashCode());
		result = prime * result + ((style == null) ? 0 : style.hashCode());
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
		MapStyleNewMapControlStyle other = (MapStyleNewMapControlStyle) obj;
		// Actual bitmap data is not compared
		if ((icon == null) != (other.icon == null))
			return false;
		if (iconOriginOffset == null) {
			if (other.iconOriginOffset != null)
				return false;
		} else if (!iconOriginOffset.equals(other.iconOriginOffset))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (labelOriginOffset == null) {
			if (other.labelOriginOffset != null)
				return false;
		} else if (!labelOriginOffset.equals(other.labelOriginOffset))
			return false;
		if (style == null) {
			if (other.style != null)
				return false;
		} else if (!style.equals(other.style))
			return false;
		return true;
	}
	
}
