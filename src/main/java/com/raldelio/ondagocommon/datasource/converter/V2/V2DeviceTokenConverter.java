/*
 * Converts a user's device tokens to and from a JSON map that holds the user id and a list of
 * token strings.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.DeviceToken;

import java.util.ArrayList;

public class V2DeviceTokenConverter extends BaseConverter<DeviceToken> {

    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_DEVICE_TOKENS = "deviceTokens";

    @Override
    public DeviceToken convert(JSONMap json) {
        DeviceToken deviceToken = new DeviceToken();
        deviceToken.setUserId(getString(json, FIELD_USER_ID, null));
        // An absent key yields a new empty ArrayList, created on each call rather than shared
        // between tokens.
        deviceToken.setDeviceTokens(getStringList(json, FIELD_DEVICE_TOKENS, new ArrayList<String>()));
        return deviceToken;
    }

    @Override
    public JSONMap convert(DeviceToken deviceToken) {
        JSONMap json = new SimpleJSONMap();
        if (deviceToken.getUserId() != null) json.put(FIELD_USER_ID, deviceToken.getUserId());
        // The token list is wrapped in a SimpleJSONList before it is stored. A null list leaves
        // the key out.
        if (deviceToken.getDeviceTokens() != null) json.put(FIELD_DEVICE_TOKENS, new SimpleJSONList(deviceToken.getDeviceTokens()));
        return json;
    }
}
