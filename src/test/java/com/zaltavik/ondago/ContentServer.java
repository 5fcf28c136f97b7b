package com.zaltavik.ondago;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * The servers that the settings point at this machine (http://localhost:8089, see
 * res/raw/application_config.json), for the tests and the launcher: serves the files of
 * stubs/server (catalog pages, map-bundle store, ...) and the routes a test adds. Started once
 * per JVM, on the loopback address.
 */
public final class ContentServer {
    public static final int PORT = 8089;
    public static final String URL = "http://localhost:" + PORT;
    private static HttpServer server;

    private ContentServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            File root = new File("../stubs/server").getCanonicalFile();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", exchange -> serveFile(root, exchange));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "content-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return URL;
    }

    /** Answers the requests under path with handler (a server-side behaviour the files cannot give). */
    public static synchronized void route(String path, HttpHandler handler) throws IOException {
        start();
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // first route for this path
        }
        server.createContext(path, handler);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void serveFile(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }
}
