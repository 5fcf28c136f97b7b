/*
 * Turns a Route, with its optional OSRM response and its waypoints, into drawable MapObjects in
 * projected map space. convert decodes the encoded polyline of each step in the first OSRM route
 * into one continuous location list, and records the first location and the end location of each
 * leg. It then emits one connector path per located waypoint to its matching point, one path for
 * the whole route, and one icon object per located waypoint, and it writes the route's bounding
 * corners back onto the Route. Path objects store their commands relative to their bounding-box
 * origin.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BezierPathCommand;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Size;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.osrm.EncodedPolyline;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RouteToMapObjectConverter {
    private final GenericBitmapFactory bitmapFactory;

    public RouteToMapObjectConverter(GenericBitmapFactory bitmapFactory) {
        this.bitmapFactory = bitmapFactory;
    }

    /**
     * Returns the objects in a fixed order: connectors, then the route path, then waypoint
     * markers. A null route gives an empty list. With no OSRM detail or no projection, only
     * waypoint markers are produced, and each marker then has no origin. Mutates route by setting
     * its bounds whenever a path is built.
     */
    public List<MapObject> convert(Route route, MapProjectionImpl projection) {
        List<MapObject> objects = new ArrayList<>();
        if (route != null) {
            JSONMap osrmDetail = route.getOsrmDetail();
            List<Waypoint> waypoints = route.getWaypoints();
            if (osrmDetail != null && projection != null) {
                JSONList routes = osrmDetail.getList("routes");
                if (routes != null && routes.size() > 0) {

                    // segmentType1Locations accumulates every decoded point of every leg in order;
                    // segmentType2Locations collects the route start plus the last point reached
                    // after each leg.
                    List<Location> segmentType1Locations = new ArrayList<>();
                    List<Location> segmentType2Locations = new ArrayList<>();
                    // Only the first route of the OSRM response is used; any further entries are
                    // ignored.
                    JSONMap firstRoute = routes.getMap(0);
                    JSONList legs = firstRoute.getList("legs");
                    for (int legIndex=0; legIndex<legs.size(); legIndex++) {
                        JSONMap leg = legs.getMap(legIndex);
                        JSONList steps = leg.getList("steps");
                        for(int stepIndex=0; stepIndex < steps.size(); stepIndex++) {
                            JSONMap step = steps.getMap(stepIndex);
                            segmentType1Locations.addAll(getStepLocations(step));
                        }
                        // Because the list is cumulative, its last element is the end of the leg
                        // just processed. Example: legs decoding to [A, B, C] and [D, E] give
                        // segmentType2 = [A, C, E]. The start is added only if leg 0 itself
                        // produced points.
                        if (segmentType1Locations.size() > 0) {
                            if (legIndex == 0) {
                                segmentType2Locations.add(segmentType1Locations.get(0));
                            }
                            segmentType2Locations.add(segmentType1Locations.get(segmentType1Locations.size() - 1));
                        }
                    }
                    if (segmentType2Locations.size() > 0 && waypoints != null) {
                        // Waypoints without a location are skipped and do not advance the index,
                        // so the n-th located waypoint pairs with the n-th entry. With three
                        // located waypoints and [A, C, E], each gets a two-point connector to A, C
                        // and E in turn; any extra waypoints get none.
                        int waypointIndex = 0;
                        for (Waypoint w : waypoints) {
                            Location loc = w.getLocation();
                            if (loc != null) {
                                if (waypointIndex < segmentType2Locations.size()) {
                                    objects.add(convertLocationListToMapObject(route, ArrayUtils.newList(loc, segmentType2Locations.get(waypointIndex)), projection, new Color("#999999")));
                                }
                                waypointIndex++;
                            }
                        }
                    }
                    // The full route path is added after the connectors, and the route bounds are
                    // computed from these same decoded points.
                    if (segmentType1Locations.size() > 0) {
                        objects.add(convertLocationListToMapObject(route, segmentType1Locations, projection, new Color("#17b2fa")));
                        setRouteBounds(route, segmentType1Locations);
                    }

                }
            }
            // Markers are added for every located waypoint whether or not OSRM detail or a
            // projection was available.
            if (waypoints != null) {
                for (Waypoint w : waypoints) {
                    if (w.getLocation() != null) {
                        objects.add(convertWaypointToMapObject(w, route, projection));
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Decodes the step's encoded geometry string; a step without geometry contributes no points
     * instead of failing.
     */
    private List<Location> getStepLocations(JSONMap step) {
        List<Location> list = new ArrayList<>();
        String polyline = step.getString("geometry");
        if (polyline != null) {
            list.addAll(new EncodedPolyline(polyline).decodePath());
        }
        return list;
    }

    /**
     * Builds a path object. It projects each location to a point, takes the bounding box of those
     * points as origin and size, sets the object's location to the origin projected back, and
     * rewrites every command relative to that origin. Example: points (10,20) and (30,5) give
     * origin (10,5), size (20,15) and relative points (0,15) and (20,0).
     */
    private MapObject convertLocationListToMapObject(Route route, List<Location> locations, MapProjectionImpl proj, Color color) {
        MapObject object = new MapObject();
        object.setId(UUID.randomUUID().toString());
        object.setType("path", false);
        object.setRoute(route);
        MapStyle style = new MapStyle();
        style.setId(UUID.randomUUID().toString());
        style.setStrokeColor(color);
        style.setStrokeWidth(10);
        style.setScalableStrokeWidth(true);
        style.setScalable(1);
        style.setScalableStrokeWidth(false);
        object.setStyle(new MultiValue<>(style));

        object.setGeometryLocations(locations);

        object.setPathCommands(convertLocationsToBezierPath(locations, proj));

        if (object.getPathCommands() != null && object.getPathCommands().size() > 0) {
            //need to compute origin and size

            double minX = -1;
            double minY = -1;
            double maxX = -1;
            double maxY = -1;
            for(BezierPathCommand cmd : object.getPathCommands()) {
                Point pt = cmd.getPoint();
                if (minX < 0) {
                    minX = pt.getX();
                } else if (pt.getX() < minX) {
                    minX = pt.getX();
                }
                if (maxX < 0) {
                    maxX = pt.getX();
                } else if (pt.getX() > maxX) {
                    maxX = pt.getX();
                }
                if (minY < 0) {
                    minY = pt.getY();
                } else if (pt.getY() < minY) {
                    minY = pt.getY();
                }
                if (maxY < 0) {
                    maxY = pt.getY();
                } else if (pt.getY() > maxY) {
                    maxY = pt.getY();
                }
            }
            object.setOrigin(new Point(minX, minY));
            object.setSize(new Size((float)(maxX - minX), (float)(maxY - minY)));

            Point origin = object.getOrigin();
            object.setLocation(proj.pointToLocation(origin));
            List<BezierPathCommand> pathCommandsRelative = new ArrayList<>();
            for(BezierPathCommand pt : object.getPathCommands()) {
                pathCommandsRelative.add(new BezierPathCommand(pt.getType(), new Point(pt.getPoint().getX() - origin.getX(), pt.getPoint().getY() - origin.getY())));
            }
            object.setPathCommands(pathCommandsRelative);
        } else {
            // With no commands, origin and size become zero and the object's location is left
            // unset.
            object.setOrigin(new Point(0, 0));
            object.setSize(new Size(0, 0));
        }
        return object;
    }

    /**
     * Top-left takes the maximum latitude and minimum longitude, and bottom-right takes the
     * minimum latitude and maximum longitude. The starting values are the opposite extremes, so
     * the first location replaces all four. Example: (48.1, 2.3) and (48.0, 2.5) give top-left
     * (48.1, 2.3) and bottom-right (48.0, 2.5).
     */
    private void setRouteBounds(Route route, List<Location> locations) {
        double northEastLat = -90;
        double northEastLng = 180;
        double southWestLat = 90;
        double southWestLng = -180;
        for(Location loc : locations) {
            northEastLat = Math.max(northEastLat, loc.getLatitude());
            northEastLng = Math.min(northEastLng, loc.getLongitude());
            southWestLat = Math.min(southWestLat, loc.getLatitude());
            southWestLng = Math.max(southWestLng, loc.getLongitude());
        }
        route.setTopLeftBound(new Location(northEastLat, northEastLng));
        route.setBottomRightBound(new Location(southWestLat, southWestLng));
    }


    /**
     * Produces one command per location in the same order; an empty list yields no commands.
     */
    private List<BezierPathCommand> convertLocationsToBezierPath(List<Location> locations, MapProjectionImpl proj) {
        List<BezierPathCommand> commands = new ArrayList<>();
        for (Location loc : locations) {
            Point pt = proj.locationToPoint(loc);
            // first command moves to the start point, the rest draw segments
            int commandType = (!commands.isEmpty()) ? 1 : 0;
            commands.add(new BezierPathCommand(commandType, pt));
        }
        return commands;
    }

    /**
     * Creates an icon marker at the waypoint's own location, with its image built from the
     * waypoint label by the bitmap factory; its origin is set to the projected point only when a
     * projection exists.
     */
    private MapObject convertWaypointToMapObject(Waypoint waypoint, Route route, MapProjectionImpl proj) {
        MapObject object = new MapObject();
        object.setId(UUID.randomUUID().toString());
        object.setType("point", false);
        object.setRoute(route);
        object.setWaypoint(waypoint);

        object.setLocation(waypoint.getLocation());
        if (waypoint.getLocation() != null && proj != null) {
            object.setOrigin(proj.locationToPoint(waypoint.getLocation()));
        }

        MapStyle style = new MapStyle();
        style.setId(UUID.randomUUID().toString());

        style.setImageBitmap(bitmapFactory.createMapIconForWaypoint(waypoint.getLabel()));
        style.setScalable(0);
        style.setSize(new Size(50, 50));
        // (25, 50) is half the width and the full height of the 50 by 50 size, which is the
        // bottom-centre point of the icon.
        style.setOriginOffset(new Point(25, 50));

        object.setStyle(new MultiValue<>(style));
        return object;
    }
}
