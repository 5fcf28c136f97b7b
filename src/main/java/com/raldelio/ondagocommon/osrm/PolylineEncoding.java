package com.raldelio.ondagocommon.osrm;

import com.raldelio.ondagocommon.model.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Utility class for encoding and decoding of polylines as
 * string, using the encoded polyline algorithm format.</p>
 */
public class PolylineEncoding {
	
	/**
	 * Returns a list of latitudes and longitudes that make up an encoded polyline string.
	 *
	 * @param encodedPolyline The encoded polyline string.
	 * @return The list of latitudes and longitudes.
	 */
	public static List<Location> decode(String encodedPolyline) {
		int index = 0;
		int len = encodedPolyline.length();
		int lat = 0;
		int lng = 0;
		// This is only a capacity guess; each point takes at least two characters.
		List<Location> paths = new ArrayList<Location>(len / 2);
		while (index < len) {
			int result = 1;
			int shift = 0;
			int b;
			do {
				// Each character is offset by 63 and carries 5 bits; a value of 0x20 or more marks
				// that another chunk follows.
				b = encodedPolyline.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			// A set low bit means the value was stored inverted, i.e. negative; it is a delta
			// added to the previous latitude.
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			
			result = 1;
			shift = 0;
			do {
				b = encodedPolyline.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			
			// Values are integer hundred-thousandths of a degree.
			paths.add(new Location(lat * 1e-5, lng * 1e-5));
		}
		
		return paths;
	}
	
	/**
	 *
	 * Encode a sequence of Locations into an encoded polyline string.
	 *
	 * @param locations The locations to encode.
	 * @return The encoded polyline string.
	 */
	public static String encode(List<Location> locations) {
		StringBuffer returnValue = new StringBuffer();
		long lastLat = 0;
		long lastLng = 0;
		for (Location location : locations) {
			// Scaling keeps five decimals: 45.123456 becomes 4512346, and finer detail is lost.
			long convertedLatitude = Math.round(location.latitude * 1e5);
			long convertedLongitude = Math.round(location.longitude * 1e5);
			// Only the difference from the previous point is written, so the first point is
			// relative to zero.
			encode(convertedLatitude - lastLat, returnValue);
			encode(convertedLongitude - lastLng, returnValue);
			lastLat = convertedLatitude;
			lastLng = convertedLongitude;
		}
		return returnValue.toString();
	}
	
	/**
	 * Encode the difference between two successive coordinate values into the encoded string.
	 *
	 * @param value   The difference to be encoded.
	 * @param builder The string builder to append the output to.
	 */
	private static void encode(long value, StringBuffer builder) {
		// Example: -1 shifts to -2, inverts to 1 and is written as '@' (1 + 63 = 64); 5 shifts to
		// 10 and is written as 'I'.
		long shiftedValue = value << 1;
		if (value < 0) {
			shiftedValue = ~shiftedValue;
		}
		byte nextValue = 0;
		// The low 5 bits go out first, with 0x20 set while more bits remain.
		while (shiftedValue >= 0x20) {
			nextValue = (byte) ((0x20L | (shiftedValue & 0x1f)) + 63);
			builder.append(Character.toChars(nextValue));
			shiftedValue >>= 5;
		}
		nextValue = (byte) (shiftedValue + 63);
		builder.append(Character.toChars(nextValue));
	}
	
	/**
	 * Encode a sequence of Locations
	 *
	 * @param locations an array of Locations
	 * @return An encoded polyline string
	 */
	public static String encode(Location[] locations) {
		return encode(Arrays.asList(locations));
	}
	
}
