/*
 * A map shape built from lists of geographic locations, where each inner list is one line or ring.
 * The first setGeoPoints call that runs while no type is set infers the shape type from how many
 * lists there are and whether the first one is closed. The bounding box is computed lazily and
 * cached until the points change. updateFeatureProperties writes, for each zoom stop, the stroke,
 * fill and dash settings of the standard, selected and status-visible styles into a GeoJSON
 * feature, using the standard values where the other two styles leave a value unset.
 */
package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;

public class GenericShape extends GenericMapElement implements Shape {
	
	/**
	 * Cached bounding-box corners; null means they must be recomputed, and setGeoPoints resets
	 * both to null.
	 */
	private Location topLeftBound;
	private Location bottomRightBound;
	/**
	 * Outer list holds the parts (lines or rings), inner lists hold their vertices in order.
	 */
	private List<List<Location>> geoPoints;

	/**
	 * Once non-null, setGeoPoints no longer changes it; only setShapeType can.
	 */
	private Type shapeType;

	public GenericShape(String id,
			GeoJSONFeatureFactory geoJSONFeatureFactory,
			GenericBitmapRepository bitmapRepository,
			ProjectionProxy projectionProxy) {
		super(id, geoJSONFeatureFactory, bitmapRepository, projectionProxy);
	}

	@Override
	public Point getOrigin() {
		return null;
	}
	
	@Override
	public String getType() {
		return "path";
	}
	
	@Override
	public Location getTopLeftBounds() {
		// computeBounds fills both corners at once, so a call to either getter also prepares the
		// other.
		if (topLeftBound == null) {
			computeBounds();
		}
		return topLeftBound;
	}
	
	@Override
	public Location getBottomRightBounds() {
		if (bottomRightBound == null) {
			computeBounds();
		}
		return bottomRightBound;
	}
	
	@Override
	public List<List<Point>> getPoints() {
		return null;
	}

	@Override
	public List<List<Location>> getGeoPoints(boolean closeLinear) {
		return geoPoints;
	}
	
	@Override
	public void setGeoPoints(List<List<Location>> geopoints) {
		// The new list is stored as given, and the shape type is inferred only when none is set
		// yet.
		List<List<Location>> oldGeoPoints = this.geoPoints;
		this.geoPoints = geopoints;
		if (shapeType == null) {
			if (geopoints != null) {
				if (geopoints.size() > 1) {
					List<Location> firstLocations = geopoints.get(0);
					// A part counts as closed when it has more than two points and its first point
					// equals its last; only the first part is checked, e.g. [[A,B,C,A],[D,E]]
					// gives MULTI_POLYGON.
					if (firstLocations.size() > 2 && firstLocations.get(0).equals(firstLocations.get(firstLocations.size() - 1))) {
						shapeType = Type.MULTI_POLYGON;
					} else {
						shapeType = Type.MULTI_LINE_STRING;
					}
				} else if (geopoints.size() > 0) {
					List<Location> firstLocations = geopoints.get(0);
					if (firstLocations.size() > 2 && firstLocations.get(0).equals(firstLocations.get(firstLocations.size() - 1))) {
						shapeType = Type.POLYGON;
					} else {
						shapeType = Type.LINE_STRING;
					}
				} else {
					// An empty outer list is typed as a line string.
					shapeType = Type.LINE_STRING;
				}
			} else {
				// A null list gives UNKNOWN, which is non-null, so a later non-null list will not
				// trigger inference again.
				shapeType = Type.UNKNOWN;
			}
			
		}

		// Listeners receive the old and new lists; the cached bounds are cleared after the
		// notification so that the next getter call recomputes them.
		notifyChanges("geoPoints", oldGeoPoints, geoPoints);
		topLeftBound = null;
		bottomRightBound = null;
	}
	
	@Override
	public Type getShapeType() {
		return shapeType;
	}
	
	public void setShapeType(Type shapeType) {
		this.shapeType = shapeType;
	}

	@Override
	public Location getNearestLocationOnShape(Location location) {
		// Searches only the stored vertices, not the segments between them, so the result is
		// always one of the shape's own points.
		if (geoPoints == null) {
			return null;
		}

		Location nearestLocation = null;
		double minDistance = Double.MAX_VALUE;

		for (List<Location> outerRing : geoPoints) {
			for (Location locationOnShape : outerRing) {
				double distance = GPSUtils.getDistanceInMeters(location, locationOnShape);
				// A strict comparison keeps the first vertex found when distances tie; with no
				// vertices at all the method returns null.
				if (distance < minDistance) {
					minDistance = distance;
					nearestLocation = locationOnShape;
				}
			}
		}

		return nearestLocation;
	}

	@Override
	protected void updateFeatureProperties(GeoJSONFeature feature, NewMapControlStyle standardStyle, NewMapControlStyle selectedStyle, NewMapControlStyle statusVisibleStyle,
			List<Float> stopsZoomLevels, int number, ProjectionProxy projectionProxy, List<StylePredicate> predicates) {

		Color standardStrokeColor = standardStyle.getStrokeColor();
		Color selectedStrokeColor = selectedStyle.getStrokeColor();
		Color statusVisibleStrokeColor = statusVisibleStyle.getStrokeColor();

		Color standardFillColor = standardStyle.getFillColor();
		Color selectedFillColor = selectedStyle.getFillColor();
		Color statusVisibleFillColor = statusVisibleStyle.getFillColor();

		double standardStrokeWidth = standardStyle.getStrokeWidth();
		double selectedStrokeWidth = selectedStyle.getStrokeWidth();
		double statusVisibleStrokeWidth = statusVisibleStyle.getStrokeWidth();

		// stroke patterns are expressed relative to the stroke width
		float[] standardStrokePatternAbsolute = standardStyle.getStrokePattern();
		float[] standardStrokePattern = null;
		String standardStrokePatternInStringFormat = null;
		// Converts the dash pattern to multiples of the stroke width, e.g. [6, 3] with width 3
		// becomes [2.0, 1.0], written as "2.0_1.0".
		if (standardStrokePatternAbsolute != null) {
			standardStrokePattern = standardStrokePatternAbsolute.clone();
			for (int i = 0; i < standardStrokePattern.length; i++) {
				standardStrokePattern[i] = standardStrokePatternAbsolute[i] / (float) standardStrokeWidth;
			}
			standardStrokePatternInStringFormat = convertStrokePatternToString(standardStrokePattern);
		}
		float[] selectedStrokePatternAbsolute = selectedStyle.getStrokePattern();
		float[] selectedStrokePattern = null;
		String selectedStrokePatternInStringFormat = null;
		if (selectedStrokePatternAbsolute != null) {
			selectedStrokePattern = selectedStrokePatternAbsolute.clone();
			for (int i = 0; i < selectedStrokePattern.length; i++) {
				selectedStrokePattern[i] = selectedStrokePatternAbsolute[i] / (float) selectedStrokeWidth;
			}
			selectedStrokePatternInStringFormat = convertStrokePatternToString(selectedStrokePattern);
		}
		float[] statusVisibleStrokePatternAbsolute = statusVisibleStyle.getStrokePattern();
		float[] statusVisibleStrokePattern = null;
		String statusVisibleStrokePatternInStringFormat = null;
		if (statusVisibleStrokePatternAbsolute != null) {
			statusVisibleStrokePattern = statusVisibleStrokePatternAbsolute.clone();
			for (int i = 0; i < statusVisibleStrokePattern.length; i++) {
				statusVisibleStrokePattern[i] = statusVisibleStrokePatternAbsolute[i] / (float) statusVisibleStrokeWidth;
			}
			statusVisibleStrokePatternInStringFormat = convertStrokePatternToString(statusVisibleStrokePattern);
		}
	
		// Iterates over a copy, so the loop works on a snapshot of the caller's list of zoom
		// levels.
		for (float zoomLevel : new ArrayList<Float>(stopsZoomLevels)) {
			// Key prefix from zoom times 100, rounded, e.g. 12.5 gives "stop_1250_". Each zoom
			// stop writes its own set of keys.
			String stopLabelPrefix = ("stop_" + (int) Math.round(zoomLevel * 100.0) + "_").replace(",", ".").replace(".", "_");
			
			if (standardStrokeColor != null) {
				feature.addStringProperty(stopLabelPrefix + "strokeColor", standardStrokeColor.toDecimalRGBAString());
			}
			
			// If the selected style has no stroke colour, it gets the standard colour; the
			// status-visible style below follows the same rule.
			if (selectedStrokeColor != null) {
				feature.addStringProperty(stopLabelPrefix + "selectedStrokeColor", selectedStrokeColor.toDecimalRGBAString());
			} else if (standardStrokeColor != null) {
				feature.addStringProperty(stopLabelPrefix + "selectedStrokeColor", standardStrokeColor.toDecimalRGBAString());
			}
			
			if (statusVisibleStrokeColor != null) {
				feature.addStringProperty(stopLabelPrefix + "statusVisibleStrokeColor", statusVisibleStrokeColor.toDecimalRGBAString());
			} else if (standardStrokeColor != null) {
				feature.addStringProperty(stopLabelPrefix + "statusVisibleStrokeColor", standardStrokeColor.toDecimalRGBAString());
			}
			
			if (standardFillColor != null) {
				feature.addStringProperty(stopLabelPrefix + "fillColor", standardFillColor.toDecimalRGBAString());
				// Opacity is alpha scaled to 0..1, e.g. alpha 51 gives 0.2.
				feature.addNumberProperty(stopLabelPrefix + "fillOpacity", standardFillColor.getAlpha() / 255.f);
				feature.addBooleanProperty("hasFillColor", true);
			}
			
			if (selectedFillColor != null) {
				feature.addStringProperty(stopLabelPrefix + "selectedFillColor", selectedFillColor.toDecimalRGBAString());
				feature.addNumberProperty(stopLabelPrefix + "selectedFillOpacity", selectedFillColor.getAlpha() / 255.f);
				feature.addBooleanProperty("hasFillColor", true);
			} else if (standardFillColor != null) {
				feature.addStringProperty(stopLabelPrefix + "selectedFillColor", standardFillColor.toDecimalRGBAString());
				feature.addNumberProperty(stopLabelPrefix + "selectedFillOpacity", standardFillColor.getAlpha() / 255.f);
			}
			
			if (statusVisibleFillColor != null) {
				feature.addStringProperty(stopLabelPrefix + "statusVisibleFillColor", statusVisibleFillColor.toDecimalRGBAString());
				feature.addNumberProperty(stopLabelPrefix + "statusVisibleFillOpacity", statusVisibleFillColor.getAlpha() /255.f);
				feature.addBooleanProperty("hasFillColor", true);
			} else if (standardFillColor != null) {
				feature.addStringProperty(stopLabelPrefix + "statusVisibleFillColor", standardFillColor.toDecimalRGBAString());
				feature.addNumberProperty(stopLabelPrefix + "statusVisibleFillOpacity", standardFillColor.getAlpha() / 255f);
			}
			
			// A width of zero or less counts as unset, so the selected and status-visible widths
			// fall back to the standard width only when it is positive.
			if (standardStrokeWidth > 0) {
				feature.addNumberProperty(stopLabelPrefix + "strokeWidth", standardStrokeWidth);
			}
			
			if (selectedStrokeWidth > 0) {
				feature.addNumberProperty(stopLabelPrefix + "selectedStrokeWidth", selectedStrokeWidth);
			} else if (standardStrokeWidth > 0) {
				feature.addNumberProperty(stopLabelPrefix + "selectedStrokeWidth", standardStrokeWidth);
			}
			
			if (statusVisibleStrokeWidth > 0) {
				feature.addNumberProperty(stopLabelPrefix + "statusVisibleStrokeWidth", statusVisibleStrokeWidth);
			} else if (standardStrokeWidth > 0) {
				feature.addNumberProperty(stopLabelPrefix + "statusVisibleStrokeWidth", standardStrokeWidth);
			}
			
			if (standardStrokePattern != null) {
				feature.addFloatArrayProperty(stopLabelPrefix + "strokePattern", standardStrokePattern);
				feature.addBooleanProperty("hasStrokePattern", true);
				// The unprefixed pattern string is written for each style in the order standard,
				// selected, status-visible; if a repeated add replaces the earlier value, the last
				// non-null pattern is the one kept.
				feature.addStringProperty("strokePattern", standardStrokePatternInStringFormat);
			}
			
			if (selectedStrokePattern != null) {
				feature.addFloatArrayProperty(stopLabelPrefix + "selectedStrokePattern", selectedStrokePattern);
				feature.addBooleanProperty("hasStrokePattern", true);
				feature.addStringProperty("strokePattern", selectedStrokePatternInStringFormat);
			}
			
			if (statusVisibleStrokePattern != null) {
				feature.addFloatArrayProperty(stopLabelPrefix + "statusVisibleStrokePattern", statusVisibleStrokePattern);
				feature.addBooleanProperty("hasStrokePattern", true);
				feature.addStringProperty("strokePattern", statusVisibleStrokePatternInStringFormat);
			}
		}
	}
	
	/**
	 * Starts with inverted extremes so the first vertex replaces every starting value; with an
	 * empty list the corners stay (-90, 180) and (90, -180).
	 */
	private void computeBounds() {
		double topLeftLatitude = -90;
		double topLeftLongitude = 180;
		double bottomRightLatitude = 90;
		double bottomRightLongitude = -180;

		// Requires geoPoints to be non-null; a null list throws a NullPointerException here.
		for (List<Location> outerRing : geoPoints) {
			for (Location location : outerRing) {
				
				// The top-left corner takes the highest latitude and lowest longitude, e.g. points
				// (10, 5) and (20, -3) give top-left (20, -3) and bottom-right (10, 5).
				topLeftLatitude = Math.max(topLeftLatitude, location.getLatitude());
				topLeftLongitude = Math.min(topLeftLongitude, location.getLongitude());
				
				bottomRightLatitude = Math.min(bottomRightLatitude, location.getLatitude());
				bottomRightLongitude = Math.max(bottomRightLongitude, location.getLongitude());
			}
		}

		topLeftBound = new Location(topLeftLatitude, topLeftLongitude);
		bottomRightBound = new Location(bottomRightLatitude, bottomRightLongitude);
	}
	
	/**
	 * Joins the values with underscores, using Float's string form for each, e.g. [2.0, 1.0] gives
	 * "2.0_1.0".
	 */
	private String convertStrokePatternToString(float[] strokePattern) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < strokePattern.length - 1; i++) {
			result.append(strokePattern[i]).append("_");
		}
		// Needs at least one element; an empty array throws ArrayIndexOutOfBoundsException here.
		result.append(strokePattern[strokePattern.length - 1]);
		return result.toString();
	}
}
