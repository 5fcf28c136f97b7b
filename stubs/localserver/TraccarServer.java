package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Traccar server (defaultTraccarServer, the seed's traccarServerUrl) as GPSTracker reports to it:
 * a request to /traccar?id=..&timestamp=..&lon=..&lat=..&heading=..(&event=..) is a position of that device, which
 * the server keeps (200); one without id, lat or lon is refused (400).
 */
public class TraccarServer implements HttpHandler {

    private final List<Map<String, String>> positions = new CopyOnWriteArrayList<>();

    public TraccarServer(File root) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Map<String, String> position = LocalServers.query(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().equals("/traccar") || position.get("id") == null
                || position.get("lat") == null || position.get("lon") == null) {
            LocalServers.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        positions.add(position);
        LocalServers.send(exchange, 200, "text/plain", new byte[0]);
    }

    /** The positions received, in order, each with the fields sent (id, timestamp, lat, lon, heading...). */
    public List<Map<String, String>> positions() {
        return List.copyOf(positions);
    }
}
