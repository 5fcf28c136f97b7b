package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

import java.util.List;

/**
 * This interface represents a map shape element.
 * A shape is a line or a polygon and can be a MULTILINE or MULTIPOLYGON. A shape can be composed by at least one
 * line or polygon.
 * Shape lines or polygons are represented internally via Points (not Lat, Lon), and the
 * geographic points array will be built from it. A shape also exposes
 * a bounds rectangle.
 * 
 */
public interface Shape extends MapElement, MapElementWithBounds
{
	//ENUMS
	/**
	 * The type of shapes.
	 * 
	 */
	public enum Type
	{
		/**
		 * Every kind, single or multi, is returned by getPoints and getGeoPoints as a list of
		 * lists, with one inner list per line or polygon.
		 */
		UNKNOWN,
		/**
		 * For line kinds, getGeoPoints(true) closes a line only when it has at least 2 locations.
		 * For polygon kinds, a polygon needs at least 3.
		 */
		LINE_STRING,
		MULTI_LINE_STRING,
		POLYGON,
		MULTI_POLYGON;
	}
	
	//METHODS
	/**
	 * Returns the {@link Type} for the shape.
	 * @return the {@link Type} for the shape.
	 */
	public Type getShapeType();
	
	/**
	 * Returns a list of list of points that defines the shape in pixel coordinates
	 * within the control. Each position in the result object represents one polygon
	 * or line.
	 * @return a list of list of points that defines the shape in pixel coordinates
	 * within the control.
	 */
	public List<List<Point>> getPoints();
	
	/**
	 * Returns a list of list of locations that defines the shape in geographic coordinates.
	 * Each position in the result object represents one polygon
	 * or line.
	 * @param forceClosed true if we have to force shape closed and the pollygon or line
	 * contains at least 3 locations or 2 locations respectively, false otherwise. We close the shapes (since the 
	 * first and last value are the same but we are repeating the value in the array). 
	 * However, the user can choose to open the lines.
	 * @return a list of list of locations that defines the shape in geographic coordinates.
	 */
	public List<List<Location>> getGeoPoints(final boolean forceClosed);
	
	/**
	 * Sets the geographics points that defines the shapes. Each position of the outer list represents 
	 * a new polygon or line
	 * @param points the geopoints that define the shape's polygons or lines.
	 */
	public void setGeoPoints(final List<List<Location>> points);
	
	/**
	 * Returns the nearest shape point from the location in parameter.
	 * @param location the search location.
	 * @return the nearest shape point from the location in parameter.
	 */
	public Location getNearestLocationOnShape(final Location location);
}
