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
import java.util.Locale;

/**
 * Stand-in for the Nominatim place search (nominatimServiceUrl): GET /nominatim/search?q={keyword}&format=json answers,
 * as a JSON list, the places of nominatim/places.json (place_id, display_name, lat, lon) whose name holds every word of
 * the keyword (case ignored); a keyword that matches none gives an empty list, a request without q is answered 400.
 */
public class PlaceSearchServer implements HttpHandler {

    private final JSONArray places;
    private final List<String> keywords = Collections.synchronizedList(new ArrayList<>());

    public PlaceSearchServer(File root) {
        try {
            places = new JSONArray(LocalServers.read(root, "nominatim/places.json"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("nominatim/places.json", e);
        }
    }

    /** The keywords searched so far, in order. */
    public List<String> keywords() {
        return new ArrayList<>(keywords);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String keyword = LocalServers.query(exchange.getRequestURI().getRawQuery()).get("q");
        if (!exchange.getRequestURI().getPath().equals("/nominatim/search") || keyword == null) {
            LocalServers.send(exchange, 400, "application/json", "{\"error\":\"Nothing to search for.\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        keywords.add(keyword);
        String[] words = keyword.trim().toLowerCase(Locale.ROOT).split("[\\s,]+");
        try {
            JSONArray found = new JSONArray();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                String name = place.getString("display_name").toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) {
                    matches &= name.contains(word);
                }
                if (matches) {
                    found.put(place);
                }
            }
            LocalServers.send(exchange, 200, "application/json", found.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
