package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** The name=value pairs of a query string or url-encoded form body, decoded. */
    static Map<String, String> query(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A data file under root, as text. */
    static String read(File root, String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
