package com.raldelio.ondagocommon.map.model.implementation;

import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeature;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.map.model.MapElement;
import com.raldelio.ondagocommon.map.model.Shape;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.StylePredicate;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.predicate.PredicateProcessor;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.newmap.NewMapControlStyle;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A map shape built from a MapObject's path or geometry. It holds either geo locations or
 * projected points, plus the bounds of the unclipped geometry, and writes per-zoom stroke, fill
 * and pattern properties to GeoJSON features.
 */
public class MapObjectShape extends MapObjectMapElement implements Shape {
	
	// Properties
	private static final String PROPERTY_SYMBOL_STYLE = "symbolStyle";
	
	private static final String PROPERTY_STROKE_COLOR = "strokeColor";
	private static final String PROPERTY_SELECTED_STROKE_COLOR = "selectedStrokeColor";
	private static final String PROPERTY_STATUS_VISIBLE_STROKE_COLOR = "statusVisibleStrokeColor";
	
	private static final String PROPERTY_FILL_COLOR = "fillColor";
	private static final String PROPERTY_SELECTED_FILL_COLOR = "selectedFillColor";
	private static final String PROPERTY_STATUS_VISIBLE_FILL_COLOR = "statusVisibleFillColor";
	private static final String PROPERTY_FILL_OPACITY = "fillOpacity";
	private static final String PROPERTY_SELECTED_FILL_OPACITY= "selectedFillOpacity";
	private static final String PROPERTY_STATUS_VISIBLE_FILL_OPACITY = "statusVisibleFillOpacity";
	
	private static final String PROPERTY_HAS_SCALABLE_STROKE_WIDTH = "hasScalableStrokeWidth";
	private static final String PROPERTY_STROKE_WIDTH = "strokeWidth";
	private static final String PROPERTY_SELECTED_STROKE_WIDTH = "selectedStrokeWidth";
	private static final String PROPERTY_STATUS_VISIBLE_STROKE_WIDTH = "statusVisibleStrokeWidth";
	private static final String PROPERTY_HAS_FILL_COLOR = "hasFillColor";
	/**
	 * A fully transparent color, used to hide the stroke outside the object's zoom range.
	 */
	private static final String COLOR_CLEAR_RGBA = "rgba(0,0,0,0)";
	private static final String PROPERTY_STROKE_PATTERN = "strokePattern";
	private static final String PROPERTY_SELECTED_STROKE_PATTERN = "selectedStrokePattern";
	private static final String PROPERTY_HAS_STROKE_PATTERN = "hasStrokePattern";
	private static final String PROPERTY_STATUS_VISIBLE_STROKE_PATTERN = "statusVisibleStrokePattern";
	
	private Shape.Type shapeType = Shape.Type.UNKNOWN;
	private List<List<Location>> geoPoints;
	private List<List<Point>> points;
	private Location topLeftBound;
	private Location bottomRightBound;

	final private MapObject mapObject;
	final private MapProjectionImpl projectionImpl;
	final private NumberFactory numberFactory;
	final private ProjectionProxy projectionProxy;
	
	public MapObjectShape(MapObject mapObject, MapProjectionImpl projectionImpl, NumberFactory numberFactory, String dsKey, int uniqueId, ResourceManager resourceManager, GeoJSONFeatureFactory geoJSONFeatureFactory, GenericBitmapRepository bitmapRepository, MapStyle mapStyle, List<Float> zoomLevels, boolean clustering, boolean visible, boolean tappable, MapElement mapElement, ProjectionProxy projectionProxy, boolean clipToMapBounds) {
		super(mapObject, dsKey, uniqueId, resourceManager, bitmapRepository, geoJSONFeatureFactory, mapStyle, zoomLevels, clustering, visible, tappable, mapElement, projectionProxy);
		this.mapObject = mapObject;
		this.projectionImpl = projectionImpl;
		this.numberFactory = numberFactory;
		this.projectionProxy = projectionProxy;
		// Extraction runs after all fields are assigned because it uses mapObject, projectionImpl
		// and numberFactory.
		extractGeoPoints(projectionProxy, clipToMapBounds);
	}

	/**
	 * Extracts the GeoPoints in the shape
	 * 
	 * @param projectionProxy
	 * @param clipToMapBounds whether points outside the map bounds are removed from the point arrays
	 */
	private void extractGeoPoints(ProjectionProxy projectionProxy, boolean clipToMapBounds) {
		List<BezierPathCommand> pathCommands = null;
		
		// Both fields are null on the only call, from the constructor, so extraction runs exactly
		// once.
		if (geoPoints == null && points == null) {
			// Use point arrays when the object only has an origin and no locations
			boolean usePointsArrays = (mapObject.getLocation() == null && 
					(mapObject.getGeometryLocations() == null || mapObject.getGeometryLocations().isEmpty()) &&
					mapObject.getOrigin() != null);
			
			// Convert the map object location to a point if there is no origin
			Point origin = mapObject.getOrigin();
			// A location is projected to a point so it can act as the origin that path commands
			// are offset from.
			if (origin == null && mapObject.getLocation() != null) {
				origin = projectionImpl.locationToPoint(mapObject.getLocation());
			}

			// Exactly one of geoPoints and points is non-null from here on. Without an origin that
			// list stays empty.
			geoPoints = usePointsArrays ? null : new ArrayList<List<Location>>();
			this.points = usePointsArrays ? new ArrayList<List<Point>>() : null;

			List<Location> currentLocations = null;
			List<Point> currentPoints = null;
			List<Location> geoLocations = new ArrayList<Location>();
			
			// Without an origin nothing is extracted and both bounds stay null.
			if (origin != null) {
				// Check if there is an EncodedGeometry (just a Geopoint list) and convert it to 
				// a list of Paths - otherwise check if there is an svg_path and convert it to
				// a list of Paths, or finally use the pathCommands
				if (mapObject.getEncodedGeometry() != null) {
					pathCommands = BezierPathUtils.createPathFromEncodedPolyline(mapObject.getEncodedGeometry());
				} else if (mapObject.getSvgPath() != null) {
					pathCommands = BezierPathUtils.createPathFromString(mapObject.getSvgPath(), numberFactory);
				} else if (mapObject.getGeometryLocations() != null && !mapObject.getGeometryLocations().isEmpty()) {
					// First Geometry Entry is an Origin
					List<Location> originHolder = new ArrayList<Location>();
					// Geometry locations form the single origin path; child locations go to
					// geoLocations for the bounds only.
					for (Location location : mapObject.getGeometryLocations()) {
						originHolder.add(location);
					}
					
					// Parse Children GeoPoints if any
					for (MapObject childObject : mapObject.getChildren()) {
						if (childObject.getGeometryLocations() != null) {
							for (Location location : childObject.getGeometryLocations()) {
								geoLocations.add(location);
							}
						}
					}
					
					geoPoints.add(originHolder);
				} else if (mapObject.getPathCommands() != null) {
					pathCommands = mapObject.getPathCommands();
				}
				
				if (pathCommands != null) {
					for (BezierPathCommand pathCommand : pathCommands) {
						// If this is a moveTo command (type 0) or there is no current list
						// We create a new list of points
						if (pathCommand.getType() == 0 || (currentLocations == null && currentPoints == null)) {
							if (!usePointsArrays) {
								currentLocations = new ArrayList<Location>();
								// Start a new list of points
								geoPoints.add(currentLocations);
							} else {
								currentPoints = new ArrayList<Point>();
								// Start a new list of points
								this.points.add(currentPoints);
							}
						}
						
						// Plot the point (moveTo or lineTo)
						if (pathCommand.getType() == 0 || pathCommand.getType() == 1) {
							// Command coordinates are relative to the origin.
							double offsetX = origin.x + pathCommand.getPoint().x;
							double offsetY = origin.y + pathCommand.getPoint().y;
							
							if (!usePointsArrays) {
								Location location = projectionImpl.pointToLocation(new Point(offsetX, offsetY));
								// Rounds to 5 decimal places, e.g. 51.123456789 * 100000 =
								// 5112345.6789, rounded to 5112346, giving 51.12346.
								location.setLatitude(Math.round(location.getLatitude() * 100000) / 100000.0);
								location.setLongitude(Math.round(location.getLongitude() * 100000) / 100000.0);
								currentLocations.add(location);
							} else {
								currentPoints.add(new Point(offsetX, offsetY));
							}
						} else if (pathCommand.getType() == 3) {
							// Cubic curve
							Point startPoint;

							if (!usePointsArrays) {
								// In location mode the start point is re-projected from the last
								// stored location, which has already been rounded to 5 decimals,
								// so it can differ slightly from the exact previous point.
								startPoint = currentLocations.size() > 0 ? projectionImpl.locationToPoint(currentLocations.get(currentLocations.size() - 1)): origin;
							} else {
								startPoint = currentPoints.size() > 0 ? currentPoints.get(currentPoints.size() - 1): origin;
							}

							Point controlPoint1 = Point.add(origin, pathCommand.getControlPoint1());
							Point controlPoint2 = Point.add(origin, pathCommand.getControlPoint2());
							Point endPoint = Point.add(origin, pathCommand.getPoint());
							
							// The loop samples t = 0.1, 0.2 … up to the tenth step, where
							// accumulated 0.1 additions give 0.9999999999999999, still <= 1, so
							// each curve adds ten points. The start (t = 0) is skipped because it
							// is already the previous point.
							for (double t = 0.1; t <= 1; t = t + 0.1) {
								Point pointOnCurve = BezierPathUtils.getPointOnCubicBezier(startPoint, controlPoint1, controlPoint2, endPoint, t);
								if (!usePointsArrays) {
									Location location = projectionImpl.pointToLocation(pointOnCurve);
									location.setLatitude(Math.round(location.getLatitude() * 100000) / 100000.0);	// Round to 5 decimal places
									location.setLongitude(Math.round(location.getLongitude() * 100000) / 100000.0);	// Round to 5 decimal places
									currentLocations.add(location);
								} else {
									currentPoints.add(pointOnCurve);
								}
							}
						} else if (pathCommand.getType() == 2) {
							// Quadratic curve
							Point startPoint;

							if (!usePointsArrays) {
								startPoint = currentLocations.size() > 0 ? projectionImpl.locationToPoint(currentLocations.get(currentLocations.size() - 1)): origin;
							} else {
								startPoint = currentPoints.size() > 0 ? currentPoints.get(currentPoints.size() - 1): origin;
							}

							Point controlPoint = Point.add(origin, pathCommand.getControlPoint1());
							Point endPoint = Point.add(origin, pathCommand.getPoint());
							
							for (double t = 0.1; t <= 1; t = t + 0.1) {
								Point pointOnCurve = BezierPathUtils.getPointOnQuadraticBezier(startPoint, controlPoint, endPoint, t);
								if (!usePointsArrays) {
									Location location = projectionImpl.pointToLocation(pointOnCurve);
									location.setLatitude(Math.round(location.getLatitude() * 100000) / 100000.0);	// Round to 5 decimal places
									location.setLongitude(Math.round(location.getLongitude() * 100000) / 100000.0);	// Round to 5 decimal places
									currentLocations.add(location);
								} else {
									currentPoints.add(pointOnCurve);
								}
							}
						} else if (pathCommand.getType() == 4) {
							// Closing repeats the first point of the current sub-path; a close
							// with no current points is ignored.
							if (!usePointsArrays && currentLocations != null && currentLocations.size() > 0) {
								// Close the polygon
								currentLocations.add(currentLocations.get(0));
							} else if (usePointsArrays && currentPoints != null && currentPoints.size() > 0) {
								// Close the polygon
								currentPoints.add(currentPoints.get(0));
							}
						}
					}
				}
				
				// The extremes start inverted so the first point replaces them. With no points at
				// all the bounds stay inverted: top-left (-90, 180) and bottom-right (90, -180).
				double maxLat = -90.00;
				double minLon = 180.00;
				double minLat = 90.00;
				double maxLon = -180.00;
				if(geoPoints!=null){
					for (List<Location> geoPoint : geoPoints) {
						for (Location location : geoPoint) {
							Location worldLocation = projectionProxy.toWorldLocation(location);
							maxLat = Math.max(maxLat, worldLocation.getLatitude());
							minLon = Math.min(minLon, worldLocation.getLongitude());
							minLat = Math.min(minLat, worldLocation.getLatitude());
							maxLon = Math.max(maxLon, worldLocation.getLongitude());

						}
					}
								
					// Child geometry locations only widen the bounds; they are never added to
					// geoPoints.
					for (Location location : geoLocations) {
						Location worldLocation = projectionProxy.toWorldLocation(location);
						maxLat = Math.max(maxLat, worldLocation.getLatitude());
						minLon = Math.min(minLon, worldLocation.getLongitude());
						minLat = Math.min(minLat, worldLocation.getLatitude());
						maxLon = Math.max(maxLon, worldLocation.getLongitude());
					}
				} else if(points!=null) {
					for (List<Point> point : points) {
						for (Point point_value : point) {
							Location location = projectionProxy.toWorldLocation(projectionImpl.pointToLocation(point_value));
							maxLat = Math.max(maxLat, location.getLatitude());
							minLon = Math.min(minLon, location.getLongitude());
							minLat = Math.min(minLat, location.getLatitude());
							maxLon = Math.max(maxLon, location.getLongitude());
						}
					}
				}

				// Rectangle bounds from the north, south, east and west extremes
				this.topLeftBound = projectionProxy.toMapLocation(new Location(maxLat, minLon));	// Top Left of the Shape on the Map
				this.bottomRightBound = projectionProxy.toMapLocation(new Location(minLat, maxLon));	// Bottom Right of the Shape on the Map
			}

		}

		// The shape type is decided before clipping, so it reflects the unclipped geometry. With
		// no paths and no polygon flag it stays UNKNOWN.
		if (mapObject.isPolygon()) {
			shapeType = Shape.Type.POLYGON;
		} else if (geoPoints != null) {
			// Detect the type from the path geometry
			if (geoPoints.size() == 1) {
				List<Location> geoPointPath = geoPoints.get(0);
				shapeType = (geoPointPath.size() >= 3 && geoPointPath.get(0).equals(geoPointPath.get(geoPointPath.size() - 1)) && mapObject.isPolygon()) ? Shape.Type.POLYGON : Shape.Type.LINE_STRING;
			} else if (geoPoints.size() > 1) {
				List<Location> geoPointPath = geoPoints.get(0);
				shapeType = (geoPointPath.size() >= 3 && geoPointPath.get(0).equals(geoPointPath.get(geoPointPath.size() - 1)) && mapObject.isPolygon()) ? Shape.Type.MULTI_POLYGON : Shape.Type.MULTI_LINE_STRING;
			}	
			
			// Remove the Points that are outside the Map Bounds in the list and 
			// remove the lists that are empty after all their points were removed.
			List<List<Location>> pathsToRemove = new ArrayList<List<Location>>();
			// Location paths are clipped against the map bounds whether or not clipToMapBounds is
			// set.
			for (List<Location> pathList : geoPoints) {
				int pointIndex = 0;
				while (pointIndex < pathList.size()) {
					Location geoPoint = pathList.get(pointIndex);
					if (projectionProxy.isInsideMapBounds(projectionProxy.toWorldLocation(geoPoint))) {
						// The geopoint is inside the map bounds so we can continue
						pointIndex++;
					} else {
						// The geopoint is outside the map bounds so we remove it
						pathList.remove(geoPoint);
					}
				}
				
				if (pathList.size() == 0) {
					// This geopoint entry has been reduced to zero points so we're done with it
					pathsToRemove.add(pathList);
				}
			}
			
			// Now we finish by removing all paths that have been marked
			for (List<Location> pathList : pathsToRemove) {
				geoPoints.remove(pathList);
			}
		} else if (points != null) {
			// Detect the type from the path geometry
			if (points.size() == 1) {
				List<Point> geoPointPath = points.get(0);
				shapeType = (geoPointPath.size() >= 3 && geoPointPath.get(0).equals(geoPointPath.get(geoPointPath.size() - 1)) && mapObject.isPolygon()) ? Shape.Type.POLYGON : Shape.Type.LINE_STRING;
			} else if (points.size() > 1) {
				List<Point> geoPointPath = points.get(0);
				shapeType = (geoPointPath.size() >= 3 && geoPointPath.get(0).equals(geoPointPath.get(geoPointPath.size() - 1)) && mapObject.isPolygon()) ? Shape.Type.MULTI_POLYGON : Shape.Type.MULTI_LINE_STRING;
			}	
			
			// When clipping, remove the Points that are outside the Map Bounds in the list and 
			// remove the lists that are empty after all their points were removed.
			List<List<Point>> pathsToRemove = new ArrayList<List<Point>>();
			for (List<Point> pathList : points) {
				int pointIndex = 0;
				while (pointIndex < pathList.size()) {
					Point geoPoint = pathList.get(pointIndex);
					Location geoLocation = projectionProxy.toWorldLocation(geoPoint);
					// Point paths are clipped only when clipToMapBounds is set; otherwise every
					// point is kept.
					if (clipToMapBounds && !projectionProxy.isInsideMapBounds(geoLocation)) {
						// The geopoint is outside the map bounds so we remove it
						pathList.remove(geoPoint);
					} else {
						pointIndex++;
					}
				}
				
				if (pathList.size() == 0) {
					// This point entry has been reduced to zero points so we're done with it
					pathsToRemove.add(pathList);
				}
			}
			
			// Now we finish by removing all paths that have been marked
			for (List<Point> pathList : pathsToRemove) {
				points.remove(pathList);
			}
		}
	}

	@Override
	public List<List<Location>> getGeoPoints(boolean forMap) {
		// In point mode each forMap call builds a new, unrounded list of locations. Without forMap
		// it returns null in point mode.
		if (geoPoints == null && forMap && points != null) {
			// Points to Geopoints Conversion
			List<List<Location>> geoPoints = new ArrayList<List<Location>>();
			for (List<Point> pathPoints : points) {
				List<Location> pathGeoPoints = new ArrayList<Location>();
				for (Point point : pathPoints) {
					pathGeoPoints.add(projectionImpl.pointToLocation(point));
				}
				geoPoints.add(pathGeoPoints);
			}
			return geoPoints;	
		} else {
			return geoPoints;
		}
		
	}

	@Override
	public void setGeoPoints(List<List<Location>> geoPoints) {
		this.geoPoints = geoPoints;
		if(geoPoints != null) {
			for (int pathIndex = 0; pathIndex < geoPoints.size(); pathIndex++) {		// For each sub path
				List<Location> pathGeoPoints = geoPoints.get(pathIndex);		// Get the points in the sub path
				if (pathIndex == 0) {
					// Origin Path
					// This is an origin object so add it to the Main Map Object
					this.mapObject.setGeometryLocations(pathGeoPoints); 	// Set the Points as the GeometryLocations
				} else {
					if (mapObject.hasChildren() && ((pathIndex - 1) < mapObject.getChildren().size())) {
						// Non-Origin Path
						// Add the subPath to the corresponding sub child object geopoints list
						MapObject childObject = mapObject.getChildren().get(pathIndex - 1);
						childObject.setGeometryLocations(pathGeoPoints);	// Set the Points as the GeometryLocations
					}
				}
			}
		}
	}

	@Override
	public List<List<Point>> getPoints() {
		return points;
	}

	@Override
	public Location getTopLeftBounds() {
		return topLeftBound;
	}

	@Override
	public Location getBottomRightBounds() {
		return bottomRightBound;
	}

	@Override
	public List<SimpleDateFormat> getDateFormats() {
		// No date formats are supplied; callers receive null.
		return null;
	}

	@Override
	public Shape.Type getShapeType() {
		return shapeType;
	}
	
	@Override
	public Location getNearestLocationOnShape(Location location) {
		Location nearestPoint = null;
		double distance = Double.MAX_VALUE;
		if (geoPoints != null) {
			for (List<Location> geoSubPaths : geoPoints) {
				for (Location geoPoint : geoSubPaths) {
					double newDistance = GPSUtils.getDistanceInMeters(location, geoPoint);
					if (newDistance < distance) {
						nearestPoint = geoPoint;
						distance = newDistance;
					}
				}
			}
		} else if (points != null) {
			for (List<Point> geoSubPaths : points) {
				for (Point geoPoint : geoSubPaths) {
					Location point = projectionImpl.pointToLocation(geoPoint);
					double newDistance = GPSUtils.getDistanceInMeters(location, point);
					if (newDistance < distance) {
						nearestPoint = point;
						distance = newDistance;
					}
				}
			}
		}
		
		return nearestPoint;
	}
	
	// Properties Update Method
	@Override
	protected void updateFeatureProperties(GeoJSONFeature feature, NewMapControlStyle mapStyle, NewMapControlStyle selectedStyle, NewMapControlStyle statusStyle, List<Float> zoomLevels, int displayZoom, ProjectionProxy projectionProxy, List<StylePredicate> predicates) {
		super.updateFeatureProperties(feature, mapStyle, selectedStyle, statusStyle, zoomLevels, displayZoom, projectionProxy, predicates);
		
		if (mapStyle == null) {
			// Don't Update Shape Properties if no Style
			return;
		}
		
		// Original Map Object Style Values
		Color strokeColor = null;
		Color selectedStrokeColor = null;
		Color statusStrokeColor = null;
		
		Color fillColor = null;
		Color selectedFillColor = null;
		Color statusFillColor = null;

		double strokeWidth = 0.0;
		double selectedStrokeWidth = 0.0;
		double statusStrokeWidth = 0.0;
		
		float[] strokePattern = null;
		float[] selectedStrokePattern = null;
		float[] statusStrokePattern = null;
		
		// Apply overrides
		if (selectedStyle == null) {
			selectedStyle = mapStyle;
		}
		
		// The identity check also treats a status style that is the base style itself as absent.
		if (statusStyle == null || statusStyle == mapStyle) {
			// There is no status style
			// Check if there is a status template
			if (mapObject.getStatus() != null && mapObject.getStatus().size() > 0) {
				// The template style copies the base style and replaces only its stroke color.
				MapObjectStatus mapObjectStatus = mapObject.getStatus().get(0);		// Only the first status is used
				
				if (mapObjectStatus.getMapObjectStatusTemplate() != null) {
					// There is a template on this status
					// Use this as a status style
					GenericNewMapControlStyle mapObjectStatusTemplateMapStyle = GenericNewMapControlStyle.createFromStyle(mapStyle);
					mapObjectStatusTemplateMapStyle.setStrokeColor(mapObjectStatus.getMapObjectStatusTemplate().getColor());
					statusStyle = mapObjectStatusTemplateMapStyle;
				}
			}
		}
		
		if (statusStyle == null) {
			statusStyle = mapStyle;
		}
		
		// Get the Actual Values
		strokeColor = mapStyle.getStrokeColor();
		selectedStrokeColor = selectedStyle.getStrokeColor();
		statusStrokeColor = statusStyle.getStrokeColor();
		
		fillColor = mapStyle.getFillColor();
		selectedFillColor = selectedStyle.getFillColor();
		statusFillColor = statusStyle.getFillColor();

		strokeWidth = mapStyle.getStrokeWidth();
		selectedStrokeWidth = selectedStyle.getStrokeWidth();
		statusStrokeWidth = statusStyle.getStrokeWidth();
		
		// Create string versions of the strokePattern arrays
		String strokePatternString = null;
		if (mapStyle.getStrokePattern() != null) {
			// The array is cloned so dividing it does not change the style's own pattern.
			strokePattern = mapStyle.getStrokePattern().clone();
			// Express the pattern in units of the stroke width
			for (int index = 0; index < strokePattern.length; index ++) {
				// For example [10, 5] with width 2.5 gives [4, 2]. A width of 0 makes the entries
				// infinite.
				strokePattern[index] = strokePattern[index] / ((float)strokeWidth);
			}
			strokePatternString = this.convertStrokePatternToString(strokePattern);
		}
		
		String selectedStrokePatternString = null;
		if (selectedStyle.getStrokePattern() != null) {
			selectedStrokePattern = selectedStyle.getStrokePattern().clone();
			// Express the pattern in units of the stroke width
			for (int index = 0; index < selectedStrokePattern.length; index ++) {
				selectedStrokePattern[index] = selectedStrokePattern[index] / ((float)selectedStrokeWidth);
			}
			selectedStrokePatternString = this.convertStrokePatternToString(selectedStrokePattern);
		}
		
		String statusStrokePatternString = null;
		if (statusStyle.getStrokePattern() != null) {
			statusStrokePattern = statusStyle.getStrokePattern().clone();
			// Express the pattern in units of the stroke width
			for (int index = 0; index < statusStrokePattern.length; index ++) {
				statusStrokePattern[index] = statusStrokePattern[index] / ((float)statusStrokeWidth);
			}
			statusStrokePatternString = this.convertStrokePatternToString(statusStrokePattern);
		}
		
		float mapObjectMinZoom = projectionProxy.toWorldZoom(this.getMinZoom());
		float mapObjectMaxZoom = projectionProxy.toWorldZoom(this.getMaxZoom());
		
		// A copy of zoomLevels; a null list throws here.
		List<Float> zoomStops = new ArrayList<Float>(zoomLevels);
		for (Float zoom : zoomStops) {
			if (zoom == null) {
				// This only changes the loop variable, so a null stop is treated as zoom 0.
				zoom = 0.0F;
			}
				
			Float workingZoom = projectionProxy.toWorldZoom(zoom);
			// A min or max zoom equal to zoom 0 after conversion counts as unbounded on that side.
			if ((mapObjectMinZoom == projectionProxy.toWorldZoom(0.0F) || workingZoom >= mapObjectMinZoom) && (mapObjectMaxZoom == projectionProxy.toWorldZoom(0.0F) || workingZoom <= mapObjectMaxZoom)) {
				String strokeColorString = null;
				if (strokeColor != null) { 
					strokeColorString = strokeColor.toDecimalRGBAString();
				}  
				
				String selectedStrokeColorString = null;
				if (selectedStrokeColor != null) { 
					selectedStrokeColorString = selectedStrokeColor.toDecimalRGBAString();
				} 
				
				String statusStrokeColorString = null;
				if (statusStrokeColor != null) { 
					statusStrokeColorString = statusStrokeColor.toDecimalRGBAString();
				}
				
				String fillColorString = null;
				if (fillColor != null) { 
					fillColorString = fillColor.toDecimalRGBAString();
				} 
				
				String selectedFillColorString = null;
				if (selectedFillColor != null) { 
					selectedFillColorString = selectedFillColor.toDecimalRGBAString();
				}
				
				String statusFillColorString = null;
				if (statusFillColor != null) { 
					statusFillColorString = statusFillColor.toDecimalRGBAString();
				}
				
				if (strokeColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STROKE_COLOR), strokeColorString);
				}
				
				if (selectedStrokeColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_STROKE_COLOR), selectedStrokeColorString);
				} else if (strokeColor != null) {
					// No selected stroke color so default to the map object color
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_STROKE_COLOR), strokeColorString);
				}
				
				if (statusStrokeColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_STROKE_COLOR), statusStrokeColorString);
				} else if (strokeColor != null) {
					// No status stroke color so default to the map object color
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_STROKE_COLOR), strokeColorString);
				}
				
				if (fillColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_FILL_COLOR), fillColorString);
					// Opacity is alpha scaled to 0..1, e.g. alpha 128 gives about 0.502.
					feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_FILL_OPACITY), (fillColor.getAlpha() / 255.0F));
					// The flag is set once any of the three fill colors exists.
					feature.addBooleanProperty(PROPERTY_HAS_FILL_COLOR, true);
				}
				
				if (selectedFillColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_FILL_COLOR), selectedFillColorString);
					feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_FILL_OPACITY), (selectedFillColor.getAlpha() / 255.0F));
					feature.addBooleanProperty(PROPERTY_HAS_FILL_COLOR, true);
				} else if (fillColor != null) {
					// No selected fill color so default to the map object color
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_FILL_COLOR), fillColorString);
					feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_FILL_OPACITY), (fillColor.getAlpha() / 255.0F));
				}
				
				if (statusFillColor != null) {
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_FILL_COLOR), statusFillColorString);
					feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_FILL_OPACITY), (statusFillColor.getAlpha() / 255.0F));
					feature.addBooleanProperty(PROPERTY_HAS_FILL_COLOR, true);
				} else if (fillColor != null) {
					// No status fill color so default to the map object color
					feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_FILL_COLOR), fillColorString);
					feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_FILL_OPACITY), (fillColor.getAlpha() / 255.0F));
				}
				
				if (strokePattern != null) {
					feature.addFloatArrayProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STROKE_PATTERN), strokePattern);
					feature.addBooleanProperty(PROPERTY_HAS_STROKE_PATTERN, true);
					// The unsuffixed pattern string is overwritten in order, so a status pattern
					// wins over a selected one, and both win over the base pattern.
					feature.addStringProperty(PROPERTY_STROKE_PATTERN, strokePatternString);
				}
				
				if (selectedStrokePattern != null) {
					feature.addFloatArrayProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_STROKE_PATTERN), selectedStrokePattern);
					feature.addBooleanProperty(PROPERTY_HAS_STROKE_PATTERN, true);
					feature.addStringProperty(PROPERTY_STROKE_PATTERN, selectedStrokePatternString);
				}
				
				if (statusStrokePattern != null) {
					feature.addFloatArrayProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_STROKE_PATTERN), statusStrokePattern);
					feature.addBooleanProperty(PROPERTY_HAS_STROKE_PATTERN, true);
					feature.addStringProperty(PROPERTY_STROKE_PATTERN, statusStrokePatternString);
				}
			} else {
				// We apply a no stroke properties to this zoom level
				feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STROKE_COLOR), COLOR_CLEAR_RGBA);
				feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_STROKE_COLOR), COLOR_CLEAR_RGBA);
				feature.addStringProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_STROKE_COLOR), COLOR_CLEAR_RGBA);
				
				feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STROKE_WIDTH), 0.0F);
				feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_SELECTED_STROKE_WIDTH), 0.0F);
				feature.addNumberProperty(this.getPropertyStringForZoomStop(workingZoom, PROPERTY_STATUS_VISIBLE_STROKE_WIDTH), 0.0F);
			}
		}
		
		// Handle Scaling of Strokes
		this.addStrokeWidthProperties(feature, PROPERTY_STROKE_WIDTH, strokeWidth, mapStyle.isScalableStrokeWidth(), displayZoom, projectionProxy);
		// A selected or status width of 0 or less falls back to the base width.
		this.addStrokeWidthProperties(feature, PROPERTY_SELECTED_STROKE_WIDTH, selectedStrokeWidth > 0 ? selectedStrokeWidth : strokeWidth, selectedStyle.isScalableStrokeWidth(), displayZoom, projectionProxy);
        this.addStrokeWidthProperties(feature, PROPERTY_STATUS_VISIBLE_STROKE_WIDTH, statusStrokeWidth > 0 ? statusStrokeWidth : strokeWidth, statusStyle.isScalableStrokeWidth(), displayZoom, projectionProxy);
        
		PredicateProcessor predicateProcessor = PredicateProcessor.getInstance();
        if (predicates != null) {
    		for (StylePredicate stylePredicate : predicates) {
    			// Every matching predicate overwrites the symbol style, so the last match wins.
    			if (stylePredicate.getFilterPredicate() != null && predicateProcessor.isTrueForValue(stylePredicate.getFilterPredicate(), mapObject.getProperties())) {
        			feature.addStringProperty(PROPERTY_SYMBOL_STYLE, stylePredicate.getStyleId());
    			}
        	}
        }
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mapObject == null) ? 0 : mapObject.hashCode());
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
		MapObjectShape other = (MapObjectShape) obj;
		if (mapObject == null) {
			if (other.mapObject != null)
				return false;
		} else if (!mapObject.equals(other.mapObject))
			return false;
		return true;
	}
	
	/**
	 * With displayZoom 3 and width w, the stops are zoom 2 = 2w/2 = w, zoom 1 = 2w/3 and zoom 0 =
	 * 2w/4. Then zoom 3 = 2w, zoom 4 = 4w, up to zoom 30 = 56w.
	 */
	private void addStrokeWidthProperties(GeoJSONFeature feature, String propertyName, double strokeWidth, boolean isScalable, int displayZoom, ProjectionProxy projectionProxy) {
		if (isScalable) {
			// Scale the stroke width with the zoom level
			int shrinkFactor = 2;
			for (int mapZoom = displayZoom - 1; mapZoom >= 0; mapZoom--, shrinkFactor++) {
				// Below the display zoom, reduce the stroke width down to zoom level 0
				feature.addNumberProperty(this.getPropertyStringForZoomStop(projectionProxy.toWorldZoom(mapZoom), propertyName), (2 * strokeWidth) / shrinkFactor);
			}
			
			int growFactor = 1;
			for (int mapZoom = displayZoom; mapZoom <= 30; mapZoom++, growFactor++) {
				// From the display zoom up to the maximum zoom level (30), grow the stroke width
				feature.addNumberProperty(this.getPropertyStringForZoomStop(projectionProxy.toWorldZoom(mapZoom), propertyName), strokeWidth * (2 * growFactor));
			}

			// Flag the feature as having a scalable stroke width
			feature.addBooleanProperty(PROPERTY_HAS_SCALABLE_STROKE_WIDTH, true);

		} else {
			// The lines won't scale so we just use the specified stroke width at the minimum zoom
			feature.addNumberProperty(this.getPropertyStringForZoomStop(projectionProxy.toWorldZoom(0), propertyName), strokeWidth);
		}
	}
	
	/**
	 * Joins the entries with "_", e.g. [4.0, 2.0] gives "4.0_2.0". An empty array throws at index
	 * -1.
	 */
	private String convertStrokePatternToString(float[] strokePattern) {
		StringBuffer strokePatternString = new StringBuffer();
		for (int index = 0; index < strokePattern.length - 1; index++) {
			strokePatternString.append(strokePattern[index]).append("_");
		}
		strokePatternString.append(strokePattern[strokePattern.length-1]);
		return strokePatternString.toString();
	}
}
