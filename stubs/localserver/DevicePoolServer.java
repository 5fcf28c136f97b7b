package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Evouala server's GPS tracker API (/api/devicepool/, /api/fleet/), as GPSTracker calls it:
 * a device pool (devicepool/pool.json: the pool's expiration date and the devices already registered) that
 * registers devices and keeps the positions they send.
 * - GET /api/devicepool/isregistered?id=: {"status":200,"data":{"status","expiration_date"}} for a device of the
 *   pool, else {"status":404}.
 * - POST /api/devicepool/register {"id","username","device_name"}: the device joins the pool, active until the
 *   pool's expiration date; {"status":1,"data":{...the device}}. A request without id: {"status":0,"messages":[...]}.
 * - POST /api/fleet/device/send, form field "<device id>" = "[?id=..&timestamp=..&lon=..&lat=..&heading=..(&..)]":
 *   the position is kept for that device, {"status":1}; a device outside the pool gets {"status":404}.
 * The tracker sends no token here (NetworkManager adds one only with authentication at startup), so none is checked.
 */
public class DevicePoolServer implements HttpHandler {

    private final String expirationDate;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> positions = new LinkedHashMap<>();

    public DevicePoolServer(File root) {
        try {
            JSONObject pool = new JSONObject(LocalServers.read(root, "devicepool/pool.json"));
            expirationDate = pool.getString("expiration_date");
            JSONObject registered = pool.getJSONObject("devices");
            for (Iterator<String> ids = registered.keys(); ids.hasNext(); ) {
                String id = ids.next();
                devices.put(id, registered.getJSONObject(id));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("devicepool/pool.json", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            if (path.equals("/api/devicepool/isregistered")) {
                JSONObject device = device(LocalServers.query(exchange.getRequestURI().getRawQuery()).get("id"));
                answer = device == null ? new JSONObject().put("status", 404)
                        : new JSONObject().put("status", 200).put("data", device);
            } else if (path.equals("/api/devicepool/register") && exchange.getRequestMethod().equals("POST")) {
                answer = register(new JSONObject(body.isEmpty() ? "{}" : body));
            } else if (path.equals("/api/fleet/device/send") && exchange.getRequestMethod().equals("POST")) {
                answer = new JSONObject().put("status", keepPositions(LocalServers.query(body)) ? 1 : 404);
            } else {
                LocalServers.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        } catch (JSONException e) {
            LocalServers.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        LocalServers.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The devices of the pool, by id (those of pool.json and those registered since). */
    public synchronized Map<String, JSONObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** The positions the device has sent, each with the fields it sent (id, timestamp, lat, lon, heading...). */
    public synchronized List<Map<String, String>> positions(String deviceId) {
        return new ArrayList<>(positions.getOrDefault(deviceId, new ArrayList<>()));
    }

    private synchronized JSONObject device(String id) {
        return id == null ? null : devices.get(id);
    }

    private synchronized JSONObject register(JSONObject request) throws JSONException {
        String id = request.optString("id", "");
        if (id.isEmpty()) {
            return new JSONObject().put("status", 0).put("messages", new org.json.JSONArray().put(new JSONObject().put("content", "The device has no id.")));
        }
        if (!devices.containsKey(id)) {
            devices.put(id, new JSONObject().put("username", request.opt("username")).put("device_name", request.opt("device_name"))
                    .put("status", "active").put("expiration_date", expirationDate));
        }
        return new JSONObject().put("status", 1).put("data", devices.get(id));
    }

    /** Each form field names a device and holds its position as "[?name=value&...]". */
    private synchronized boolean keepPositions(Map<String, String> form) {
        boolean known = !form.isEmpty();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!devices.containsKey(field.getKey())) {
                known = false;
                continue;
            }
            String position = field.getValue().replaceAll("^\\[\\??|\\]$", "");
            positions.computeIfAbsent(field.getKey(), id -> new ArrayList<>()).add(LocalServers.query(position));
        }
        return known;
    }
}
