/*
 * Rewrites map objects' SVG paths as encoded polylines. Each object with an SVG path is parsed
 * into Bezier commands, and when every command is of type 0 or 1, the points become an encoded
 * path that replaces the SVG path. Maps with a null or empty object list return at once.
 */
package com.raldelio.ondagocommon.application.bundle;

import com.raldelio.ondagocommon.datasource.converter.svg.BezierPathUtils;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.platform.NumberFactory;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MapOptimizer {

	private NumberFactory numberFactory;

	public MapOptimizer(NumberFactory numberFactory) {
		this.numberFactory = numberFactory;
	}

	public void optimize(Map map) {
		if (map.getObjects() == null || map.getObjects().size() <= 0) {
			return;
		}
		optimizeMapObjects(map.getObjects());
	}

	private void optimizeMapObjects(List<MapObject> objects) {
		for (MapObject object : objects) {
			if (object.getSvgPath() != null) {
				String encodedGeometry = generateEncodedGeometryFromSVGPath(object.getSvgPath());
				if (encodedGeometry != null) {
					object.setEncodedGeometry(encodedGeometry);
					// The SVG path is cleared only after encoding succeeds, so an object keeps its
					// original path when conversion returns null.
					object.setSvgPath(null);
				}
			}
		}
	}

	private String generateEncodedGeometryFromSVGPath(String svgPath) {
		List<BezierPathCommand> bezierPath = BezierPathUtils.createPathFromString(svgPath, numberFactory);
		List<Location> points = new ArrayList<Location>();
		for (BezierPathCommand command : bezierPath) {
			if (command.getType() == 0 || command.getType() == 1) {
				// The point's y is passed first and its x second to the Location constructor.
				Location loc = new Location(command.getPoint().getY(), command.getPoint().getX());
				points.add(loc);
			} else {
				return null;
			}
		}
		EncodedPolyline polyline = new EncodedPolyline(points);
		return polyline.getEncodedPath();
	}

}
