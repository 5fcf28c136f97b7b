package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/** Stand-in for the Nominatim place search (nominatimServiceUrl). */
public class PlaceSearchServer implements HttpHandler {

    public PlaceSearchServer(File root) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServers.send(exchange, 404, "text/plain", new byte[0]);
    }
}
