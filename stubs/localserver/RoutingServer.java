package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the OSRM routing server (thirdPartyOSRMServiceUrl): GET /osrm/route/v1/{profile}/{lon,lat;lon,lat...}
 * answers the plain walk through the waypoints: one straight leg between each two in a row, its great-circle distance,
 * its duration at a walking pace, a depart step (bearing of the leg, geometry as an encoded polyline) and an arrive step.
 * A path it cannot read is answered 400 with the error code the app maps (InvalidService, InvalidQuery, InvalidOptions).
 */
public class RoutingServer implements HttpHandler {

    private static final double EARTH_RADIUS_METRES = 6371000;
    private static final double WALKING_METRES_PER_SECOND = 5000 / 3600.0;

    private final List<String> waypoints = Collections.synchronizedList(new ArrayList<>());

    public RoutingServer(File root) {
    }

    /** The waypoints ("lon,lat;lon,lat...") of each route asked so far, in order. */
    public List<String> waypoints() {
        return new ArrayList<>(waypoints);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/osrm/".length()).split("/");
        if (parts.length != 4 || !"route".equals(parts[0])) {
            fail(exchange, "InvalidService");
            return;
        }
        waypoints.add(parts[3]);
        List<double[]> points = new ArrayList<>();
        try {
            for (String pair : parts[3].split(";", -1)) {
                String[] lonLat = pair.split(",");
                points.add(new double[] {Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])});
            }
        } catch (RuntimeException unreadable) {
            fail(exchange, "InvalidQuery");
            return;
        }
        if (points.size() < 2) {
            fail(exchange, "InvalidOptions");
            return;
        }
        try {
            JSONArray legs = new JSONArray();
            double distance = 0;
            for (int i = 0; i + 1 < points.size(); i++) {
                double[] from = points.get(i);
                double[] to = points.get(i + 1);
                double metres = metres(from, to);
                distance += metres;
                legs.put(new JSONObject().put("distance", round(metres)).put("duration", round(metres / WALKING_METRES_PER_SECOND))
                        .put("steps", new JSONArray()
                                .put(step("depart", bearing(from, to), metres, polyline(from, to)))
                                .put(step("arrive", 0, 0, polyline(to, to)))));
            }
            JSONObject route = new JSONObject().put("distance", round(distance))
                    .put("duration", round(distance / WALKING_METRES_PER_SECOND)).put("legs", legs);
            JSONObject answer = new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route));
            LocalServers.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject step(String type, double bearingAfter, double metres, String geometry) throws JSONException {
        return new JSONObject().put("name", "").put("distance", round(metres)).put("duration", round(metres / WALKING_METRES_PER_SECOND))
                .put("geometry", geometry).put("maneuver", new JSONObject().put("type", type).put("bearing_after", Math.round(bearingAfter)));
    }

    private static void fail(HttpExchange exchange, String code) throws IOException {
        String body = "{\"code\":\"" + code + "\",\"message\":\"cannot route " + exchange.getRequestURI().getPath() + "\"}";
        LocalServers.send(exchange, 400, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle distance between two {lat, lon} points (haversine). */
    private static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }

    /** Initial bearing from a to b, in degrees clockwise from north (0 to 360). */
    private static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** The encoded polyline of the points (1e-5 degrees, each value the zigzag delta from the last, in 5-bit groups). */
    private static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encode(long delta, StringBuilder out) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
