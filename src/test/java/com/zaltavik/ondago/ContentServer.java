package com.zaltavik.ondago;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import localserver.LocalServers;

/**
 * The servers that the settings point at this machine (http://localhost:8089, see
 * res/raw/application_config.json), for the tests and the launcher: serves the files of
 * stubs/server (catalog pages, map-bundle store, ...), the server stand-ins of stubs/localserver
 * and the routes a test adds. Started once per JVM, on the loopback address.
 */
public final class ContentServer {
    public static final int PORT = 8089;
    public static final String URL = "http://localhost:" + PORT;
    /** The hosts the app calls as https://host; their servers are the plain-HTTP ones here. */
    private static final String[] HTTPS_HOSTS = {"localhost:" + PORT, "api.mailgun.net"};
    private static HttpServer server;
    private static File root;
    private static final Map<String, HttpHandler> servers = new HashMap<>();

    private ContentServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            root = new File("../stubs/server").getCanonicalFile();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", exchange -> serveFile(root, exchange));
            restartServers();
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "content-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return URL;
    }

    /** The server stand-ins start again from their data files (and replace the routes tests added on their paths). */
    public static synchronized void restartServers() throws IOException {
        start();
        servers.clear();
        for (Map.Entry<String, HttpHandler> entry : LocalServers.create(root).entrySet()) {
            servers.put(entry.getKey(), entry.getValue());
            route(entry.getKey(), entry.getValue());
        }
    }

    /** The running stand-in of the given type (to read what it was sent). */
    public static synchronized <T extends HttpHandler> T server(Class<T> type) {
        for (HttpHandler handler : servers.values()) {
            if (type.isInstance(handler)) {
                return type.cast(handler);
            }
        }
        throw new IllegalStateException("no server " + type.getName());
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

    /**
     * The host's part for the app's https:// calls (the Evouala API, the mail service): the servers are the
     * plain-HTTP ones here, so the app's Volley queues get a stack that sends those calls here over http.
     */
    public static void reachFromTheApp(OndagoApplication app) throws Exception {
        start();
        for (String name : new String[] {"normalPriorityRequestQueue", "lowPriorityRequestQueue"}) {
            Field queue = OndagoApplication.class.getDeclaredField(name);
            queue.setAccessible(true);
            queue.set(app, Volley.newRequestQueue(app, new HurlStack(url -> {
                for (String host : HTTPS_HOSTS) {
                    if (url.startsWith("https://" + host + "/")) {
                        return URL + url.substring(("https://" + host).length());
                    }
                }
                return url;
            })));
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        LocalServers.send(exchange, status, contentType, body);
    }

    private static void serveFile(File root, HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.html"); // a folder's page, as a web server gives it
        }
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
