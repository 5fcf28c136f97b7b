/*
 * Builds one HTTP exchange for Volley and hands back the raw response instead of a parsed object.
 * The constructor fixes the method, URL, cache policy, content type, optional JSON body and gzip
 * flag. Headers and params are attached afterwards through the setters and are read when Volley
 * calls getUrl, getHeaders, getParams and getBody. On the way back, parseNetworkResponse inflates
 * a gzip-encoded body, wraps the status, headers and bytes in a map and attaches cache metadata,
 * and deliverResponse passes that map on.
 */
package com.zaltavik.ondago.engine.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.network.NetworkRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Volley request whose result is the raw response as a map: "statusCode", "headers" and "data"
 * (the body bytes), the keys VolleyRequestFactory.newNetworkResponse reads back. A JSON body is
 * sent as application/json; otherwise the params are sent form-encoded, but a GET's params go into
 * its URL's query string (so they are part of its cache key). POST requests are cached under their
 * URL plus their JSON body, so an offline POST can be answered from the cache.
 */
public class NetworkSystemRequest extends Request<Map<String, Object>> {

    /**
     * Only kept to be returned by getCachePolicy; nothing in this class acts on it.
     */
    private final NetworkRequest.CachePolicy cachePolicy;
    private final NetworkRequest.ContentType contentType;
    /**
     * When non-null, the body wins over params: it sets the JSON content type, becomes the request
     * bytes and, for a POST, extends the cache key.
     */
    private final JSON body;
    /**
     * Only adds an Accept-Encoding request header; inflating a compressed reply depends on the
     * reply's Content-Encoding, not on this flag.
     */
    private final boolean gzip;
    private final Response.Listener<Map<String, Object>> listener;
    /**
     * Both maps may stay null; Volley reads them while building the request, so they must be set
     * before the request is sent.
     */
    private Map<String, String> headers;
    private Map<String, String> params;

    public NetworkSystemRequest(int method, String url, NetworkRequest.CachePolicy cachePolicy, NetworkRequest.ContentType contentType, JSON body,
                                Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
        this(method, url, cachePolicy, contentType, body, false, listener, errorListener);
    }

    public NetworkSystemRequest(int method, String url, NetworkRequest.CachePolicy cachePolicy, NetworkRequest.ContentType contentType, JSON body, boolean gzip,
                                Response.Listener<Map<String, Object>> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.cachePolicy = cachePolicy;
        this.contentType = contentType;
        this.body = body;
        this.gzip = gzip;
        this.listener = listener;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public NetworkRequest.CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /** The params are set after construction, so a GET's query string is added here, where Volley (and its cache key) reads the URL. */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (getMethod() == Method.GET && params != null && !params.isEmpty()) {
            StringBuilder query = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Entries with a null value are left out rather than sent as empty.
                    if (param.getValue() != null) {
                        query.append(URLEncoder.encode(param.getKey(), getParamsEncoding())).append('=')
                                .append(URLEncoder.encode(param.getValue(), getParamsEncoding())).append('&');
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // getUrl cannot throw a checked exception, so an unknown params encoding is
                // rethrown unchecked.
                throw new RuntimeException("Encoding not supported: " + getParamsEncoding(), e);
            }
            // Drops the trailing '&' after the last pair; if every value was null it drops the '?'
            // or '&' added above instead, leaving the URL unchanged.
            url = query.substring(0, query.length() - 1);
        }
        return url;
    }

    @Override
    public String getCacheKey() {
        String cacheKey = super.getCacheKey();
        if (getMethod() == Method.POST && body != null) {
            // Two POSTs to the same URL with different bodies get separate cache entries; a POST
            // without a body, or any other method, keeps the base key.
            cacheKey = cacheKey + "-" + body.toCompactString();
        }
        return cacheKey;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on each call, so adding Accept-Encoding never changes the caller's headers
        // map.
        Map<String, String> requestHeaders = new HashMap<>();
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
        // An Accept-Encoding the caller set under this exact key is kept as is.
        if (gzip && !requestHeaders.containsKey("Accept-Encoding")) {
            requestHeaders.put("Accept-Encoding", "gzip");
        }
        return requestHeaders;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley's default getBody form-encodes this map; a null or empty map yields no body.
        return params;
    }

    @Override
    public String getBodyContentType() {
        // JSON is declared when a body exists, or when JSON was asked for and there are no params
        // to form-encode; otherwise Volley's form-urlencoded type is used.
        if (body != null || (NetworkRequest.ContentType.APPLICATION_JSON == contentType && (params == null || params.isEmpty()))) {
            return "application/json; charset=utf-8";
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            // Encoded as UTF-8 to match the charset declared in getBodyContentType.
            return body.toCompactString().getBytes(StandardCharsets.UTF_8);
        }
        return super.getBody();
    }

    @Override
    protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
        byte[] data = response.data;
        String contentEncoding = response.headers != null ? response.headers.get("Content-Encoding") : null;
        // Matched case-insensitively and by substring, so a value such as GZIP also triggers
        // inflation.
        if (data != null && contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            try {
                data = gunzip(data);
            } catch (IOException e) {
                // The body was not compressed after all: keep it as received.
            }
        }

        Map<String, Object> responseData = new HashMap<>();
        responseData.put("statusCode", response.statusCode);
        responseData.put("headers", response.headers);
        responseData.put("data", data);
        // Cache metadata comes from the response headers and is stored under getCacheKey.
        return Response.success(responseData, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Map<String, Object> response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Inflates in 8 KB chunks until end of stream and returns the whole decompressed body in
     * memory.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }
}
