/*
 * Defines a local HTTP server in which a callback is registered for each route, and each callback
 * answers a request through a response object with status, headers and a body.
 */
package com.raldelio.ondagocommon.http;

import java.util.List;
import java.util.Map;

public interface LocalHttpServer {

    interface LocalHttpServerResponse {
        void send(int status, Map<String, List<String>> headers, String stringData, byte[] binaryData);
    }

    interface LocalHttpServerCallback {
        void handleCall(String uri, Map<String, String> params, LocalHttpServerResponse response);
    }

    void addRoute(String route, LocalHttpServerCallback callback);
    void removeRoute(String route);
    int getListeningPort();
}
