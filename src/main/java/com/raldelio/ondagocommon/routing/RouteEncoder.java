/*
 * Packs a list of waypoints into one URL-encoded string and back. The locations become an
 * EncodedPolyline path, and the waypoint names follow after a separator. Decoding reverses these
 * steps and pairs labels with the decoded locations by position.
 */
package com.raldelio.ondagocommon.routing;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RouteEncoder {
	/**
	 * The ASCII unit-separator control character divides the path from the labels, and the record
	 * separator below divides one label from the next.
	 */
	private static final String SAFE_SEPARATOR = "\u001F";
	private static final String LABEL_SEPARATOR = "\u001E";
	  
	public static String encodeWaypoints(List<Waypoint> path) {
		// Null or empty input returns an empty string, and null is returned only when URL encoding
		// throws.
		if(path != null && path.size() > 0)  {
			List<Location> locations = new ArrayList<Location>();
			// Each waypoint with a location gets one label, empty when it has no name, so labels
			// line up with locations.
			StringBuffer labels = new StringBuffer();
			for(Waypoint w : path) {
				if(w.getLocation() == null)
					continue;
				locations.add(w.getLocation());
				// A separator goes before every label but the first, so three located waypoints
				// yield two separators even when none of them has a name.
				if(locations.size()>1)
					labels.append(LABEL_SEPARATOR);
				MultiValue<String> wName = w.getName();
				if(wName != null) {
					String n = wName.getDefaultValue();
					if(n != null)  { 
						labels.append(n);
					}
				}
			}
			EncodedPolyline ep = new EncodedPolyline(locations);
			String route = ep.getEncodedPath()+SAFE_SEPARATOR+labels.toString();
			try {
				return URLEncoder.encode(route, "UTF-8");
			} catch (Exception e) {
				return null;
			}
		} else {
			return "";
		}
	}
	
	public static List<Waypoint> decodeWaypoints(String encodedPath) {
		if(encodedPath != null)  { 
			try {
				encodedPath = URLDecoder.decode(encodedPath, "UTF-8");
				// The polyline is split from the labels at SAFE_SEPARATOR, and the labels are split
				// at LABEL_SEPARATOR, one per location; an empty label means no name.
				String[] parts = encodedPath.split(SAFE_SEPARATOR, 2);
				// Limit -1 keeps trailing empty labels, so "A" followed by a separator gives ["A",
				// ""]. When no path separator is present there are no labels, and every waypoint
				// stays unnamed.
				String[] tArray = parts.length > 1 ? parts[1].split(LABEL_SEPARATOR, -1) : new String[0];
				EncodedPolyline ep = new EncodedPolyline(parts[0]);
				List<Location> locations  = ep.decodePath();
				List<Waypoint> result = new ArrayList<Waypoint>();
				int currentIndex = 0;
				for(int i=0;i<locations.size();i++) {
					Waypoint w = new Waypoint();
				    w.setLocation(locations.get(i));
					// Having fewer labels than locations leaves the later waypoints unnamed
					// instead of failing. currentIndex always equals i.
					if(currentIndex < tArray.length)  {
						String name = tArray[currentIndex];
						if(name.length() > 0) {
							w.setName(new MultiValue<String>(name));
						}
					}
					result.add(w);
					currentIndex++;
				}
				return result;
			} catch (Exception e) {
				return new ArrayList<Waypoint>();
			}
		}
		return new ArrayList<Waypoint>();
	}
}
