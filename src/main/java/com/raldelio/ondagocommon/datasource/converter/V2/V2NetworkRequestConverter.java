/*
 * Converts a network request between its model and a JSON map holding the url, method, headers and
 * parameters. Reading requires a url and builds the request with chained with-calls. Writing
 * copies the header and parameter maps whole into nested JSON maps.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.utils.UnsafeCastUtils;

import java.util.Map;

public class V2NetworkRequestConverter extends BaseConverter<NetworkRequest> {

    public static final String FIELD_URL = "url";
    public static final String FIELD_METHOD = "method";
    public static final String FIELD_HEADERS = "headers";
    public static final String FIELD_PARAMETERS = "parameters";

    @Override
    public NetworkRequest convert(JSONMap map) {
        NetworkRequest request = null;
        String url = getString(map, FIELD_URL, null);
        // Without a url no request is created and null is returned, even if the other entries are
        // present.
        if (url != null) {
            request = NetworkRequest.create(url);
            // A missing method falls back to the string "GET" before being parsed by
            // Method.fromString.
            request.withMethod(NetworkRequest.Method.fromString(getString(map, FIELD_METHOD, "GET")));
            JSONMap headers = map.getMap(FIELD_HEADERS);
            if (headers != null) {
                // Each header value is read with getString, so this path yields string values
                // only; parameters below are read the same way.
                for (String key : headers.keySet()) {
                    request.withHeader(key, headers.getString(key));
                }
            }
            JSONMap parameters = map.getMap(FIELD_PARAMETERS);
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    request.withParameter(key, parameters.getString(key));
                }
            }
        }
        return request;
    }

    @Override
    public JSONMap convert(NetworkRequest model) {
        JSONMap map = new SimpleJSONMap();
        if (model.getUrl() != null) {
            // The stored url object is written in its string form, which is the form the reader
            // passes to NetworkRequest.create.
            map.put(FIELD_URL, model.getUrl().getUrlString());
        }
        if (model.getMethod() != null) {
            map.put(FIELD_METHOD, model.getMethod().toString());
        }
        // Empty header or parameter maps are omitted, and the reader treats a missing nested map
        // as having no entries.
        if (model.getHeaders() != null && !model.getHeaders().isEmpty()) {
            map.put(FIELD_HEADERS, new SimpleJSONMap((Map) UnsafeCastUtils.cast(model.getHeaders())));
        }
        if (model.getParameters() != null && !model.getParameters().isEmpty()) {
            map.put(FIELD_PARAMETERS, new SimpleJSONMap((Map) UnsafeCastUtils.cast(model.getParameters())));
        }
        return map;
    }
}
