/*
 * Builds a multipart/form-data POST body in memory. getBody writes each form field from
 * getParams() as a text part, then each attachment as a file part, and ends with the closing
 * boundary. The boundary chosen at construction is used in both the Content-Type header and the
 * body, so the two must stay the same. parseNetworkResponse passes the response through unchanged
 * with its cache headers parsed, and deliverResponse hands it to the listener when one was given.
 */
package com.zaltavik.ondago.engine.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.raldelio.ondagocommon.network.NetworkRequestAttachment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * POST request sent as multipart/form-data: the form fields from getParams() first, then one file
 * part per attachment (field name = map key, file name = attachment name). The listener receives
 * Volley's raw response.
 */
public class NetworkSystemMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Built from the construction time in milliseconds, so requests made in different milliseconds
     * get different boundaries.
     */
    private final String boundary = "ondago-" + System.currentTimeMillis();
    private final Map<String, String> headers;
    private final Map<String, NetworkRequestAttachment> attachments;
    private final Response.Listener<NetworkResponse> listener;

    public NetworkSystemMultipartRequest(String url, Map<String, String> headers, Map<String, NetworkRequestAttachment> attachments,
                                         Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.attachments = attachments;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null header map becomes an empty one, so no extra headers are sent.
        return headers != null ? headers : new HashMap<String, String>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Volley's base getParams returns null, so form fields appear only when a subclass
            // overrides it.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // For a field a = 1 and boundary B, this writes "--B", the disposition line,
                    // the text/plain type line, a blank line and then "1", each ending in CRLF.
                    write(outputStream, TWO_HYPHENS + boundary + LINE_END);
                    write(outputStream, "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END);
                    write(outputStream, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    // A null value is sent as an empty part.
                    write(outputStream, (param.getValue() != null ? param.getValue() : "") + LINE_END);
                }
            }
            if (attachments != null) {
                for (Map.Entry<String, NetworkRequestAttachment> attachmentEntry : attachments.entrySet()) {
                    NetworkRequestAttachment attachment = attachmentEntry.getValue();
                    String contentType = attachment.getContentType() != null ? attachment.getContentType() : "application/octet-stream";
                    write(outputStream, TWO_HYPHENS + boundary + LINE_END);
                    write(outputStream, "Content-Disposition: form-data; name=\"" + attachmentEntry.getKey() + "\"; filename=\"" + attachment.getName() + "\"" + LINE_END);
                    write(outputStream, "Content-Type: " + contentType + LINE_END + LINE_END);
                    // Null bytes give a file part with its headers but an empty body.
                    if (attachment.getBytes() != null) {
                        outputStream.write(attachment.getBytes());
                    }
                    // CRLF ends the part content before the next boundary line.
                    write(outputStream, LINE_END);
                }
            }
            // The final boundary gets two trailing hyphens, which marks the end of the multipart
            // body.
            write(outputStream, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so write failures are wrapped in one.
            throw new AuthFailureError("Unable to build multipart body", e);
        }
        return outputStream.toByteArray();
    }

    private static void write(ByteArrayOutputStream outputStream, String text) throws IOException {
        outputStream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
