package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/** Stand-in for the Evouala REST API (data applications, their records, users, token check) that defaultEvoualaServerName points at this machine. */
public class EvoualaServer implements HttpHandler {

    public EvoualaServer(File root) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServers.send(exchange, 404, "text/plain", new byte[0]);
    }
}
