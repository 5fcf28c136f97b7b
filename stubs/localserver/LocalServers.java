package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-ins for the outside servers that the settings point at this machine (http://localhost:8089), beside the
 * static files of stubs/server: each handler does the server's work from the request and keeps what it is sent in
 * memory, starting from its data files under root (stubs/server).
 */
public final class LocalServers {

    private LocalServers() {
    }

    /** The handlers, by the path each one answers (the longest matching path wins). */
    public static Map<String, HttpHandler> create(File root) {
        Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        handlers.put("/api/", new EvoualaServer(root));
        DevicePoolServer devicePool = new DevicePoolServer(root);
        handlers.put("/api/devicepool/", devicePool);
        handlers.put("/api/fleet/", devicePool);
        handlers.put("/traccar", new TraccarServer(root));
        handlers.put("/osrm/", new RoutingServer(root));
        handlers.put("/nominatim/", new PlaceSearchServer(root));
        handlers.put("/tiles/", new TileServer(root));
        handlers.put("/v3/", new MailServer(root));
        return handlers;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
