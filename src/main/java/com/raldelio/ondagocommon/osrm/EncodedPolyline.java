package com.raldelio.ondagocommon.osrm;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Route;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An encoded polyline that can be decoded into a list of latitudes and longitudes.
 */
public class EncodedPolyline implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private final String points;
	
	/**
	 * Creates a new encoded polyline from the provided encoded points string.
	 * 
	 * @param points
	 *            an encoded polyline string
	 */
	public EncodedPolyline(final String points) {
		this.points = points;
	}
	
	/**
	 * Creates a new encoded polyline from the provided latitude and longitude coordinates list.
	 * <p>
	 * The polyline points are calculated using the supplied latitude and longitude coordinates.
	 *
	 * @param locations
	 *            a list of coordinates
	 */
	public EncodedPolyline(final List<Location> locations) {
		points = PolylineEncoding.encode(locations);
	}
	
	/**
	 * Creates a new encoded polyline from the provided point's coordinates.
	 * 
	 * @param points
	 *            a list of points, may be null
	 * @return the created encoded polyline
	 */
	public static EncodedPolyline create(final List<Point> points) {
		List<Location> l = new ArrayList<Location>();
		
		// A null list yields a polyline over no locations, so it encodes to an empty string
		// instead of failing.
		if (points != null) {
			for (Point p : points) {
				// Point holds longitude in x and latitude in y, so they are swapped to match
				// Location(latitude, longitude).
				l.add(new Location(p.getY(), p.getX()));
			}
		}
		
		return new EncodedPolyline(l);
	}
	
	/**
	 * Get the polyline string.
	 *
	 * @return The encoded polyline string.
	 */
	public String getEncodedPath() {
		return points;
	}
	
	/**
	 * Decode the encoded path.
	 *
	 * @return The decoded path.
	 */
	public List<Location> decodePath() {
		return PolylineEncoding.decode(points);
	}
	
	/**
	 * Builds an encoded polyline from the step geometries of a given route object.
	 * 
	 * @param route
	 *            a route as represented by the OSRM API.
	 * @return the encoded polyline as a string, or null if no geometry is available.
	 * 
	 */
	public static String gatherEncodedPathForRoute(final Route route) {
		if (route != null) {
			JSONMap osrmDetail = route.getOsrmDetail();
			
			if (osrmDetail != null && !osrmDetail.isEmpty()) {
				List<Location> locations = new ArrayList<Location>();
				
				JSONList jlRoutes = osrmDetail.getList("routes");
				
				if (jlRoutes != null) {
					// Step geometries of every route and every leg are appended in order into one
					// combined path.
					for (int cpt = 0; cpt < jlRoutes.size(); cpt++) {
						JSONMap mRoute = jlRoutes.getMap(cpt);
						
						if (mRoute != null) {
							JSONList jlLegs = mRoute.getList("legs");
							
							for (int cpt1 = 0; cpt1 < jlLegs.size(); cpt1++) {
								JSONMap mLeg = jlLegs.getMap(cpt1);
								
								if (mLeg != null) {
									JSONList jlSteps = mLeg.getList("steps");
									
									for (int cpt2 = 0; cpt2 < jlSteps.size(); cpt2++) {
										JSONMap mStep = jlSteps.getMap(cpt2);
										
										String geometry = mStep.getString("geometry");
										if (geometry != null) {
											EncodedPolyline polyline = new EncodedPolyline(geometry);
											// Each step geometry starts its deltas from zero, so
											// the strings cannot be joined as text; they are
											// decoded here and the combined locations are
											// re-encoded below.
											locations.addAll(polyline.decodePath());
										}
									}
								}
							}
						}
					}
				}
				
				// A route with no step geometry returns null rather than an empty string.
				if (!locations.isEmpty()) {
					EncodedPolyline polyline = new EncodedPolyline(locations);
					return polyline.getEncodedPath();
				}
			}
		}
		
		return null;
	}
	
	//
	// ======================================================================
	// Overriding Object
	// ======================================================================
	//
	
	@Override
	public String toString() {
		return String.format("[EncodedPolyline: %s]", points);
	}
}
