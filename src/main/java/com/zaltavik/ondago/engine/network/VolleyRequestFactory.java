/*
 * Builds Volley requests for the app's network layer and turns Volley's responses into the common
 * NetworkResponse type. Multipart content goes to NetworkSystemMultipartRequest, which gets its
 * form params from a getParams override. Any other content type becomes a POST
 * NetworkSystemRequest that carries the body, cache policy, gzip flag, headers and params. On both
 * paths the listeners pass responses through extractInfoFromResponse, which flattens them into a
 * "statusCode"/"headers"/"data" map, and then through newNetworkResponse, which builds the
 * NetworkResponse handed to the callback. Every request gets a 15-second retry policy before it is
 * returned.
 */
package com.zaltavik.ondago.engine.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkRequestAttachment;
import com.raldelio.ondagocommon.network.NetworkSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VolleyRequestFactory {

    /**
     * Overload for requests without attachments: it forwards null as the attachments map and keeps
     * every other argument unchanged.
     */
    public static Request<?> newRequest(
            String endpoint,
            NetworkRequest.CachePolicy cachePolicy,
            NetworkRequest.ContentType contentType,
            Map<String, String> headers,
            Map<String, String> params,
            JSON body,
            boolean gzip,
            JSONParser jsonParser,
            NetworkSystem.NetworkSystemCallback callback
    ) {
        return newRequest(endpoint, cachePolicy, contentType, headers, params, null, body, gzip, jsonParser, callback);
    }
    public static Request<?> newRequest(
            String endpoint,
            NetworkRequest.CachePolicy cachePolicy,
            NetworkRequest.ContentType contentType,
            Map<String, String> headers,
            Map<String, String> params,
            Map<String, NetworkRequestAttachment> attachments,
            JSON body,
            boolean gzip,
            JSONParser jsonParser,
            NetworkSystem.NetworkSystemCallback callback

        ) {
        // Both branches assign this, so the retry policy below always has a request to attach to.
        Request<?> request = null;
        // Only the multipart path uses attachments; cachePolicy, body and gzip are not passed to
        // the multipart request.
        if (NetworkRequest.ContentType.MULTIPART == contentType){
            request = new NetworkSystemMultipartRequest(endpoint, headers, attachments,
                    new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        if (callback!=null) {
                            Map<String, Object> networkRequestData = null;
                            // With no response the data map stays null, and newNetworkResponse
                            // then returns an empty response: no headers, zero-length data and no
                            // status code set.
                            if (response!=null) {
                                networkRequestData = extractInfoFromResponse(response);
                            }

                            com.raldelio.ondagocommon.network.NetworkResponse networkResponse = newNetworkResponse(networkRequestData, jsonParser);
                            callback.handleSuccess(networkResponse);
                        }
                    }
                },
                    new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback!=null) {
                            Map<String, Object> responseData = null;
                            // Volley can report an error that has no HTTP response. In that case
                            // the callback still gets a response object, built from null data.
                            if (error != null && error.networkResponse != null) {
                                responseData = extractInfoFromResponse(error.networkResponse);
                            }
                            com.raldelio.ondagocommon.network.NetworkResponse response = newNetworkResponse(responseData, jsonParser);
                            // Every failure is reported as the same unknown-network error for this
                            // endpoint. The status code and body reach the caller only through the
                            // response argument.
                            callback.handleFailure(OndagoErrors.unknownNetworkError(endpoint), response);
                        }
                    }
                }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Returns the caller's params map as given, which may be null.
                    return params;
                }
            };
        } else {
            // Every non-multipart request is sent as POST, whatever the content type or cache
            // policy.
            NetworkSystemRequest networkSystemRequest = new NetworkSystemRequest(Request.Method.POST,
                endpoint,
                cachePolicy,
                contentType,
                body,
                gzip,
                new Response.Listener<Map<String, Object>>() {
                  @Override
                  public void onResponse(Map<String, Object> responseData) {
                      // newNetworkResponse reads "headers", "data" and "statusCode" from this map,
                      // and it needs "statusCode" to hold an Integer.
                      com.raldelio.ondagocommon.network.NetworkResponse response = newNetworkResponse(responseData, jsonParser);
                      callback.handleSuccess(response);
                  }
              },
                new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                      if (error!=null && error.networkResponse!=null) {
                          // The raw error body is decoded with the platform default charset only
                          // for logging.
                          String errorMessage=new String(error.networkResponse.data);
                          Log.i("NetworkSystemImpl", errorMessage);
                      } else {
                          Log.i("NetworkSystemImpl", "Unknown error: " + endpoint);
                      }
                      // Same extraction as the multipart error path, so both kinds of request
                      // report failures in the same shape.
                      Map<String, Object> responseData = null;
                      if (error != null && error.networkResponse != null) {
                          responseData = extractInfoFromResponse(error.networkResponse);
                      }
                      com.raldelio.ondagocommon.network.NetworkResponse response = newNetworkResponse(responseData, jsonParser);
                      callback.handleFailure(OndagoErrors.unknownNetworkError(endpoint), response);
                  }
            });

            // Headers and params are set only when non-null, so the request keeps its own defaults
            // otherwise.
            if (headers!=null) {
                networkSystemRequest.setHeaders(headers);
            }

            if (params !=null) {
                networkSystemRequest.setParams(params);
            }
            request = networkSystemRequest;
        }

        // Initial timeout of 15000 ms, with Volley's default retry count and backoff multiplier.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(15000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        return request;
    }

    /**
     * Stores the status code (boxed), the header map and the body bytes as references under fixed
     * keys. newNetworkResponse reads them back under the same keys.
     */
    public static Map<String, Object> extractInfoFromResponse(NetworkResponse volleyResponse) {
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("statusCode", volleyResponse.statusCode);
        objectMap.put("headers", volleyResponse.headers);
        objectMap.put("data", volleyResponse.data);
        return objectMap;
    }

    /**
     * A non-null map becomes a response with copied headers, the stored bytes and the stored
     * status code. A null map becomes an empty response with no status code set.
     */
    public static com.raldelio.ondagocommon.network.NetworkResponse newNetworkResponse(Map<String, Object> responseData, JSONParser jsonParser) {
        if (responseData != null) {
            // Headers are copied into a new map, so the response does not share the map it was
            // built from. Missing headers give an empty map.
            final Map<String, String> responseHeaders = new HashMap<String, String>();
            Map<String, String> originHeaders = (Map<String, String>) responseData.get("headers");
            if (originHeaders != null) {
                Set<String> originHeadersKeySet = originHeaders.keySet();
                Iterator<String> iterator = originHeadersKeySet.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = originHeaders.get(key);
                    responseHeaders.put(key,  value);
                }
            }

            // May be null if the map has no "data" entry; getData then returns null.
            final byte[] responseData_f = (byte[]) responseData.get("data");
            // A missing "statusCode" throws NullPointerException here, and a value that is not an
            // Integer throws ClassCastException.
            final int statusCode = ((Integer) responseData.get("statusCode")).intValue();

            // These responses carry no file: the file info and path are always null, and
            // setFilePath ignores its argument.
            com.raldelio.ondagocommon.network.NetworkResponse response = new
                    com.raldelio.ondagocommon.network.NetworkResponse(jsonParser) {
                @Override
                public Map<String, String> getHeaders() {
                    return responseHeaders;
                }

                @Override
                public byte[] getData() {
                    return responseData_f;
                }

                @Override
                public Object getFileInfo() {
                    return null;
                }

                @Override
                public String getFilePath() {
                    return null;
                }

                @Override
                public void setFilePath(String filePath) {

                }
            };
            response.setStatusCode(statusCode);
            response.setStatusCode((Integer) responseData.get("statusCode"));

            return response;
        }
        // Fallback for null data: each call to getHeaders and getData returns a new empty map or
        // zero-length array.
        com.raldelio.ondagocommon.network.NetworkResponse response = new
                com.raldelio.ondagocommon.network.NetworkResponse(jsonParser) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return new HashMap<>();
                    }

                    @Override
                    public byte[] getData() {
                        return new byte[0];
                    }

                    @Override
                    public Object getFileInfo() {
                        return null;
                    }

                    @Override
                    public String getFilePath() {
                        return null;
                    }

                    @Override
                    public void setFilePath(String filePath) {

                    }
                };

        return response;
    }
}
