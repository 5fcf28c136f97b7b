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
	private static final String SAFE_SEPARATOR = "\u001F";
	private static final String LABEL_SEPARATOR = "\u001E";
	  
	public static String encodeWaypoints(List<Waypoint> path) {
		if(path != null && path.size() > 0)  {
			List<Location> locations = new ArrayList<Location>();
			// Null names are skipped, so labels line up with locations only when every waypoint
			// has a name.
			StringBuffer labels = new StringBuffer();
			for(Waypoint w : path) {
				if(w.getLocation() != null)
					locations.add(w.getLocation());
				MultiValue<String> wName = w.getName();
				if(wName != null) {
					String n = wName.getDefaultValue();
					if(n != null)  { 
						if(labels.length()>0)
							labels.append(LABEL_SEPARATOR);
						labels.append(n);
					}
				}
			}
			EncodedPolyline ep = new EncodedPolyline(locations);
			// The polyline comes first, then SAFE_SEPARATOR, then the labels.
			String route = ep.getEncodedPath()+SAFE_SEPARATOR+labels.toString();
			try {
				return URLEncoder.encode(route, "UTF-8");
			} catch (Exception e) {
				// A null or empty path gives "", while an encoding failure gives null.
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
				encodedPath = encodedPath.replaceAll(SAFE_SEPARATOR, " ");
				encodedPath = encodedPath.replaceAll(LABEL_SEPARATOR, " ");
				// Spaces inside labels also split tokens. A name is kept only when its token ends
				// with ",", and it is then joined to the next token: "Paris," + "France" gives
				// "Paris, France". If that comma token is the last one, the index runs past the
				// array and the catch returns an empty list.
				String[] tArray = encodedPath.split(" ");
				EncodedPolyline ep = new EncodedPolyline(tArray[0]);
				List<Location> locations  = ep.decodePath();
				List<Waypoint> result = new ArrayList<Waypoint>();
				int currentIndex = 1;
				for(int i=0;i<locations.size();i++) {
					Waypoint w = new Waypoint();
				    w.setLocation(locations.get(i));
					if(currentIndex < tArray.length)  {
						String name = tArray[currentIndex];
						if(name.endsWith(",")) {
							currentIndex++;
							name += " "+tArray[currentIndex];
							w.setName(new MultiValue<String>(name));
						}
					}
					result.add(w);
					currentIndex++;
				}
				return result;
			} catch (Exception e) {
				// Any failure here gives an empty list, never null.
				return new ArrayList<Waypoint>();
			}
		}
		return new ArrayList<Waypoint>();
	}
}
