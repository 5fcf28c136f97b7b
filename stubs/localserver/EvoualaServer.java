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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Evouala REST API (data applications, their records, users, token check) that defaultEvoualaServerName
 * points at this machine. It starts from the files of stubs/server/evouala/ and keeps its changes in memory:
 * - applications.json: the application descriptions (/api/resource/context). A data application has its form and its
 *   datasource (resource_id, field_pk, fields with an optional default value); a filtered one sets
 *   mobile_app_config.enableFilters and lists evouala_filters, each with the field and operator that the app's s_N
 *   parameter (the filter's value) is compared with, for the form original_dynamic_form_id.
 * - records.json: the records of each datasource (by its id), keyed by "uuid".
 * - users.json: the server's accounts by username (id, token, name, user_home). An account's token is the one the
 *   sign-in service (the Functions stand-in, the functions section of firebase_seed.json) gives the app for the same
 *   account; the app sends it back as its Cookie (or "token") header.
 * Calls: GET /api/user/isauthenticated (200 with an account's token, else 401), /api/users/describe?id=,
 * /api/resource/list?resource_types=&per_page=, /api/resource/context?id=, /api/v1/datasource/<id>/query (the records
 * that match feature_ids, form_id with s_N, s:N and s (field:op:value), at most per_page, as GeoJSON features), and
 * POST /api/v1/datasource/<id>/features (form-encoded: features = {"insert", "update", "delete"}, return_saved_data; the
 * multipart saves of forms with media fields are not served).
 * A token that is no account's is refused (401) on every call; a call without one is a guest's.
 */
public class EvoualaServer implements HttpHandler {

    private final JSONArray applications;
    private final JSONObject records;
    private final JSONObject users;
    private final List<String> requests = new ArrayList<>();

    public EvoualaServer(File root) {
        try {
            applications = new JSONArray(LocalServers.read(root, "evouala/applications.json"));
            records = new JSONObject(LocalServers.read(root, "evouala/records.json"));
            users = new JSONObject(LocalServers.read(root, "evouala/users.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("no Evouala data in " + new File(root, "evouala"), e);
        }
    }

    /** The records the server holds for the datasource, as it stored them. */
    public synchronized List<JSONObject> records(int datasourceId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray stored = records.optJSONArray(Integer.toString(datasourceId));
        for (int i = 0; stored != null && i < stored.length(); i++) {
            list.add(stored.optJSONObject(i));
        }
        return list;
    }

    /** The requests it was sent, as "METHOD path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query != null ? "?" + query : ""));
        Map<String, String> params = LocalServers.query(query);
        if ("POST".equals(method)) {
            params.putAll(LocalServers.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] parts = path.split("/");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            String token = exchange.getRequestHeaders().getFirst("token");
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            JSONObject user = account(token, cookie);
            if (user == null && (token != null || cookie != null || path.equals("/api/user/isauthenticated"))) {
                fail(exchange, 401, "Not authenticated");
            } else if (contentType != null && contentType.startsWith("multipart/")) {
                fail(exchange, 415, "Only form-encoded saves are served here (no media fields)");
            } else if (path.equals("/api/user/isauthenticated")) {
                answer(exchange, new JSONObject().put("id", user.opt("id")).put("username", user.get("username")));
            } else if (path.equals("/api/users/describe")) {
                JSONObject described = describe(params.get("id"));
                if (user == null || described == null) {
                    fail(exchange, user == null ? 401 : 404, user == null ? "Not authenticated" : "No user " + params.get("id"));
                } else {
                    answer(exchange, described);
                }
            } else if (path.equals("/api/resource/list")) {
                answer(exchange, list(params));
            } else if (path.equals("/api/resource/context")) {
                JSONObject application = application(params.get("id"));
                if (application == null) {
                    fail(exchange, 404, "No application " + params.get("id"));
                } else {
                    answer(exchange, application);
                }
            } else if (parts.length == 6 && path.startsWith("/api/v1/datasource/") && records.has(parts[4])
                    && (parts[5].equals("query") && "GET".equals(method) || parts[5].equals("features") && "POST".equals(method))) {
                answer(exchange, parts[5].equals("query") ? query(parts[4], params) : save(parts[4], params));
            } else {
                fail(exchange, 404, "No " + method + " " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            fail(exchange, 400, e.getMessage());
        }
    }

    /** The account whose token the request carries (the "token" header, or one of its cookies), or null. */
    private JSONObject account(String token, String cookie) throws JSONException {
        List<String> given = new ArrayList<>(cookie != null ? Arrays.asList(cookie.split(";\\s*")) : List.of());
        given.add(token);
        for (String username : names(users)) {
            JSONObject account = users.getJSONObject(username);
            if (given.contains(account.optString("token"))) {
                return new JSONObject(account.toString()).put("username", username);
            }
        }
        return null;
    }

    private JSONObject describe(String id) throws JSONException {
        for (String username : names(users)) {
            JSONObject account = users.getJSONObject(username);
            if (account.optString("id").equals(id)) {
                JSONObject described = new JSONObject(account.toString()).put("username", username);
                described.remove("token");
                return described;
            }
        }
        return null;
    }

    /** The applications of the given types ("mobile_app_enabled" among them: only those enabled for the app). */
    private JSONObject list(Map<String, String> params) throws JSONException {
        List<String> types = Arrays.asList(params.getOrDefault("resource_types", "").split(","));
        JSONArray listed = new JSONArray();
        for (int i = 0; i < applications.length(); i++) {
            JSONObject application = applications.getJSONObject(i);
            if (types.contains(application.getString("resource_type"))
                    && (!types.contains("mobile_app_enabled") || application.optBoolean("mobile_app_enabled"))) {
                listed.put(new JSONObject().put("id", application.get("id")).put("name", application.get("name"))
                        .put("resource_type", application.get("resource_type")).put("description", application.opt("description")));
            }
        }
        return new JSONObject().put("records", page(listed, params)).put("total_items", listed.length());
    }

    private JSONObject application(String id) throws JSONException {
        for (int i = 0; i < applications.length(); i++) {
            if (applications.getJSONObject(i).optString("id").equals(id)) {
                return applications.getJSONObject(i);
            }
        }
        return null;
    }

    /** The datasource's description (from an application that holds it), or an empty one. */
    private JSONObject datasource(String datasourceId, String formId) throws JSONException {
        JSONObject found = new JSONObject();
        for (int i = 0; i < applications.length(); i++) {
            JSONObject datasource = applications.getJSONObject(i).optJSONObject("datasource");
            if (datasource != null && datasource.optString("resource_id").equals(datasourceId)
                    && (formId == null || datasource.optString("original_dynamic_form_id").equals(formId))) {
                found = datasource;
            }
        }
        return found;
    }

    private JSONObject query(String datasourceId, Map<String, String> params) throws JSONException {
        List<String[]> conditions = new ArrayList<>();
        JSONArray formFilters = datasource(datasourceId, params.get("form_id")).optJSONArray("evouala_filters");
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (key.equals("s")) {
                for (String condition : param.getValue().split(",")) {
                    conditions.add(condition.split(":", 3));
                }
            } else if (key.startsWith("s:")) {
                conditions.add(param.getValue().split(":", 3));
            } else if (key.matches("s_\\d+")) {
                JSONObject filter = formFilters != null ? formFilters.optJSONObject(Integer.parseInt(key.substring(2))) : null;
                if (filter == null) {
                    throw new IllegalArgumentException("No filter " + key + " in the form " + params.get("form_id"));
                }
                conditions.add(new String[] {filter.getString("field"), filter.getString("operator"), param.getValue()});
            }
        }
        List<String> featureIds = params.containsKey("feature_ids") ? Arrays.asList(params.get("feature_ids").split(",")) : null;
        JSONArray features = new JSONArray();
        JSONArray stored = records.getJSONArray(datasourceId);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject record = stored.getJSONObject(i);
            boolean matches = featureIds == null || featureIds.contains(record.optString("uuid"));
            for (String[] condition : conditions) {
                if (condition.length != 3) {
                    throw new IllegalArgumentException("A filter is field:operator:value, not " + String.join(":", condition));
                }
                matches &= matches(record.opt(condition[0]), condition[1], condition[2]);
            }
            if (matches) {
                features.put(feature(record));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", page(features, params)).put("total_items", features.length());
    }

    private static boolean matches(Object value, String operator, String expected) {
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        int order;
        try {
            order = Double.compare(Double.parseDouble(value.toString()), Double.parseDouble(expected));
        } catch (NumberFormatException text) {
            order = value.toString().compareTo(expected);
        }
        switch (operator) {
            case "eq": return order == 0;
            case "gt": return order > 0;
            case "ge": return order >= 0;
            case "lt": return order < 0;
            case "le": return order <= 0;
            default: throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }

    /** A stored record as the API gives it: a GeoJSON feature, its key also at the top (where the app looks for field_pk). */
    private static JSONObject feature(JSONObject record) throws JSONException {
        JSONObject properties = new JSONObject(record.toString());
        properties.remove("geometry");
        return new JSONObject().put("type", "Feature").put("id", record.get("uuid")).put("uuid", record.get("uuid"))
                .put("geometry", record.opt("geometry") != null ? record.get("geometry") : JSONObject.NULL).put("properties", properties);
    }

    /** Inserts, updates and deletes the records sent (the updated and deleted ones must exist). */
    private JSONObject save(String datasourceId, Map<String, String> params) throws JSONException {
        JSONObject changes = new JSONObject(params.getOrDefault("features", "{}"));
        JSONArray stored = records.getJSONArray(datasourceId);
        JSONArray fields = datasource(datasourceId, null).optJSONArray("fields");
        for (String kind : new String[] {"update", "delete"}) {
            JSONArray sent = changes.optJSONArray(kind);
            for (int i = 0; sent != null && i < sent.length(); i++) {
                if (find(stored, id(sent.getJSONObject(i))) < 0) {
                    throw new IllegalArgumentException("No record " + id(sent.getJSONObject(i)) + " to " + kind);
                }
            }
        }
        JSONObject saved = new JSONObject();
        JSONArray inserted = new JSONArray();
        JSONArray insertIds = new JSONArray();
        JSONArray insert = changes.optJSONArray("insert");
        for (int i = 0; insert != null && i < insert.length(); i++) {
            int id = 1;
            for (int r = 0; r < stored.length(); r++) {
                id = Math.max(id, stored.getJSONObject(r).getInt("uuid") + 1);
            }
            JSONObject record = new JSONObject().put("uuid", id);
            for (int f = 0; fields != null && f < fields.length(); f++) {
                if (fields.getJSONObject(f).has("default")) {
                    record.put(fields.getJSONObject(f).getString("name"), fields.getJSONObject(f).get("default"));
                }
            }
            stored.put(copyValues(insert.getJSONObject(i), record, fields));
            inserted.put(feature(record));
            insertIds.put(id);
        }
        JSONArray updated = new JSONArray();
        JSONArray update = changes.optJSONArray("update");
        for (int i = 0; update != null && i < update.length(); i++) {
            JSONObject record = stored.getJSONObject(find(stored, id(update.getJSONObject(i))));
            updated.put(feature(copyValues(update.getJSONObject(i), record, fields)));
        }
        JSONArray deleteIds = new JSONArray();
        JSONArray delete = changes.optJSONArray("delete");
        for (int i = 0; delete != null && i < delete.length(); i++) {
            deleteIds.put(stored.getJSONObject(find(stored, id(delete.getJSONObject(i)))).get("uuid"));
            stored.remove(find(stored, id(delete.getJSONObject(i))));
        }
        saved.put("insert_ids", insertIds).put("delete_ids", deleteIds);
        if ("1".equals(params.get("return_saved_data"))) {
            saved.put(inserted.length() > 0 ? "inserted_features" : "updated_features",
                    new JSONObject().put("type", "FeatureCollection").put("features", inserted.length() > 0 ? inserted : updated));
        }
        return saved;
    }

    /** The values of a sent feature that are fields of the datasource (all of them when it lists none), and its geometry. */
    private static JSONObject copyValues(JSONObject feature, JSONObject record, JSONArray fields) throws JSONException {
        JSONObject values = feature.optJSONObject("properties") != null ? feature.getJSONObject("properties") : feature;
        for (String name : names(values)) {
            boolean field = fields == null;
            for (int f = 0; fields != null && f < fields.length(); f++) {
                field |= fields.getJSONObject(f).optString("name").equals(name);
            }
            if (field && !name.equals("uuid") && !name.equals("id")) {
                record.put(name, values.get(name));
            }
        }
        if (feature.opt("geometry") != null && feature.opt("geometry") != JSONObject.NULL) {
            record.put("geometry", feature.get("geometry"));
        }
        return record;
    }

    /** The record id a sent feature names (uuid, id, then the same inside its properties). */
    private static String id(JSONObject feature) {
        JSONObject properties = feature.optJSONObject("properties") != null ? feature.optJSONObject("properties") : new JSONObject();
        for (Object id : new Object[] {feature.opt("uuid"), feature.opt("id"), properties.opt("uuid"), properties.opt("id")}) {
            if (id != null && id != JSONObject.NULL) {
                return id.toString();
            }
        }
        return null;
    }

    private static int find(JSONArray stored, String id) {
        for (int i = 0; i < stored.length(); i++) {
            if (stored.optJSONObject(i).optString("uuid").equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONArray page(JSONArray all, Map<String, String> params) throws JSONException {
        int perPage = params.containsKey("per_page") ? Integer.parseInt(params.get("per_page")) : all.length();
        JSONArray page = new JSONArray();
        for (int i = 0; i < Math.min(perPage, all.length()); i++) {
            page.put(all.get(i));
        }
        return page;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        send(exchange, 200, new JSONObject().put("status", 1).put("errors", new JSONArray()).put("data", data));
    }

    private static void fail(HttpExchange exchange, int status, String error) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("status", 0).put("errors", new JSONArray().put(error)));
        } catch (JSONException e) {
            LocalServers.send(exchange, status, "text/plain", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        LocalServers.send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
