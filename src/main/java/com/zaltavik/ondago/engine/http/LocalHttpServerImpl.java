/*
 * Runs a small HTTP server on the loopback interface that dispatches GET requests to callbacks
 * registered by route pattern. One shared instance lives in a static field: createInstance
 * replaces it with a server on a chosen port, while getInstance builds one on port 2626 if none
 * exists. Each request path is turned back into a full localhost URL, split on slashes and
 * compared fragment by fragment with every registered route, where braced fragments capture values
 * as named parameters. Query parameters join those values, and the callback answers through a
 * response object that writes status, headers and body.
 */
package com.zaltavik.ondago.engine.http;

import android.util.Log;

import com.raldelio.ondagocommon.http.LocalHttpServer;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalHttpServerImpl implements LocalHttpServer
{
	/**
	 * createInstance overwrites this field without stopping a server created earlier.
	 */
	private static LocalHttpServerImpl INSTANCE = null;

	private AsyncHttpServer server;
	private int listeningPort;
	// traffic///HelloTraffic/{fname}/{lname}
	private Map<String, LocalHttpServerCallback> callbacksByRoutes = new HashMap<>();

	public static LocalHttpServerImpl createInstance(int listeningPort)
	{
		INSTANCE = new LocalHttpServerImpl(listeningPort);
		return INSTANCE;
	}

	public static LocalHttpServerImpl getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new LocalHttpServerImpl(2626);
		}

		return INSTANCE;
	}
	
	private LocalHttpServerImpl(int listeningPort)
	{
		this.listeningPort = listeningPort;
		
		server = new AsyncHttpServer();

		final String baseUrl = "http://localhost:";

			// The pattern needs at least one character after the slash, so a bare "/" never
			// reaches this handler.
			server.get("/(.+)", new HttpServerRequestCallback() {
				@Override
				public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {

					String url = baseUrl + Integer.toString(listeningPort) + request.getPath();
					String[] urlParts = url.split("/");

					MatchingRouteResult result = LocalHttpServerImpl.this.findMatchingCallback(urlParts);
					if (result != null) {

						Log.d("LocalHttpServer", url);

						// A query parameter overwrites a route parameter of the same name.
						for (String queryParam : request.getQuery().keySet()) {
							result.params.put(queryParam, request.getQuery().getString(queryParam));
						}

						final LocalHttpServerResponse lh = new LocalHttpServerResponse() {
							@Override
							public void send(int status, Map<String, List<String>> headers, String contentType, byte[] data) {
								if (headers != null) {
									response.getHeaders().addAll(headers);
								}
								long l = System.currentTimeMillis();
								System.out.println("devtrace: starting " + request.getPath());
								// A null body is sent as a single zero byte.
								response.code(status).send(contentType, data == null ? new byte[]{0} : data);
								long l2 = System.currentTimeMillis();
								System.out.println("devtrace: ending " + request.getPath() + " - " + (l2 - l));
								response.end();
							}
						};

						result.callback.handleCall(request.getPath(), result.params, lh);
					} else {
						// No matching route: just end the response
						response.end();
					}
				}
			});

		// Binding to the loopback address limits clients to the same device.
		AsyncServer.getDefault().listen(InetAddress.getLoopbackAddress(), listeningPort, server.getListenCallback());
	}

	private MatchingRouteResult findMatchingCallback(String[] urlParts) {
		String matchingRoute = null;
		Map<String, String> params = null;

		for (String currentRoute : callbacksByRoutes.keySet()) {
			String[] routeParts = currentRoute.split("/");

			// Routes with a different fragment count are skipped before any comparison.
			if (routeParts.length != urlParts.length) {
				// Not the same number of fragments can't be the right one
				continue;
			}

			// A fresh map per candidate keeps captures from a rejected route out of the result.
			params = new HashMap<>();

			boolean matchFound = true;
			for (int i = 0; i < routeParts.length; i++) {
				String routePart = routeParts[i];
				String urlPart = urlParts[i];
				if (routePart.startsWith("{")) {
					// Keep route arg in params
					String paramKey = routePart.substring(1, routePart.indexOf("}"));
					params.put(paramKey, urlPart);
				} else if (!routePart.equals(urlPart)) {
					// route part does not match, can't be the right one
					matchFound = false;
					break;
				}
			}

			if (matchFound) {
				matchingRoute = currentRoute;
				break;
			}
		}

		if (matchingRoute != null) {
			return new MatchingRouteResult(callbacksByRoutes.get(matchingRoute), params);
		}
		return null;
	}

	@Override
	public int getListeningPort()
	{
		return listeningPort;
	}

	@Override
	public void addRoute(String route, LocalHttpServerCallback callback) {
		callbacksByRoutes.put(route, callback);
	}

	@Override
	public void removeRoute(String route) {
		callbacksByRoutes.remove(route);
	}

	private static class MatchingRouteResult {

		public LocalHttpServerCallback callback;
		public Map<String, String> params = new HashMap<>();

		public MatchingRouteResult(LocalHttpServerCallback callback, Map<String, String> params) {
			this.callback = callback;
			this.params = params;
		}
	}
}
