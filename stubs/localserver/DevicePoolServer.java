package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/** Stand-in for the Evouala server's GPS tracker API (/api/devicepool/, /api/fleet/). */
public class DevicePoolServer implements HttpHandler {

    public DevicePoolServer(File root) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServers.send(exchange, 404, "text/plain", new byte[0]);
    }
}
