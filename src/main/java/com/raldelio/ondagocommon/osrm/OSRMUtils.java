package com.raldelio.ondagocommon.osrm;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;

/**
 * A set of utility methods to access or format the data provided by the OSRM APIs.
 */
public class OSRMUtils {
	
	/**
	 * Extracts the total distance available in the provided JSON map.
	 * 
	 * @param result
	 *            a route as represented by the OSRM API and encoded using {@link com.raldelio.ondagocommon.json.JSONMap
	 *            JSONMap} objects.
	 * @return the distance of the first route, return `0.0` if unavailable.
	 */
	public static double extractTotalDistance(final JSONMap result) {
		double distance = 0.0;
		
		if (result != null) {
			JSONList routes = result.getList("routes");
			
			if (routes != null && routes.size() > 0) {
				JSONMap firstRoute = routes.getMap(0);
				// Only the first route is read; any further routes in the list are ignored.
				distance += firstRoute.getDouble("distance");
			}
		}
		
		return distance;
	}
	
	/**
	 * Extracts the total duration estimate available in the provided JSON map.
	 *
	 * @param result
	 *            a route as represented by the OSRM API and encoded using {@link com.raldelio.ondagocommon.json.JSONMap
	 *            JSONMap} objects.
	 * @return the estimated duration of the first route divided by 60, return `0` if unavailable.
	 */
	public static long extractTotalDuration(final JSONMap result) {
		long duration = 0;
		
		if (result != null) {
			JSONList routes = result.getList("routes");

			if (routes != null && routes.size() > 0) {
				JSONMap firstRoute = routes.getMap(0);
				// Rounding to whole seconds happens before the division by 60 below.
				duration = Math.round(firstRoute.getDouble("duration"));
			}
		}
		
		// Integer division truncates to whole minutes: 179.6 s rounds to 180 and gives 3, while
		// 119 s gives 1.
		return duration/60;
	}
}
