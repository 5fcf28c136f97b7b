package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

/** Stand-in for the mail service (MailManager's mail API). */
public class MailServer implements HttpHandler {

    public MailServer(File root) {
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServers.send(exchange, 404, "text/plain", new byte[0]);
    }
}
