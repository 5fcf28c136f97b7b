/*
 * Maps a username and a server URL between a JSON map and a UserAuthServerMapping. Missing keys
 * read as null, and null fields are left out when writing, so absent values stay absent after a
 * round trip.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.UserAuthServerMapping;

public class V2UserAuthServerMappingConverter extends BaseConverter<UserAuthServerMapping>
{

    public static final String FIELD_USERNAME = "username";
    /**
     * Holds the "evoualaServerUrl" key; both directions use it for the server URL.
     */
    public static final String FIELD_EVOUALA_SERVER_ID = "evoualaServerUrl";

    @Override
    public UserAuthServerMapping convert(JSONMap json)
    {
        UserAuthServerMapping userInformation = new UserAuthServerMapping();

        userInformation.setUsername(getString(json,FIELD_USERNAME,null));
        userInformation.setEvoualaServerUrl(getString(json,FIELD_EVOUALA_SERVER_ID,null));

        return userInformation;
    }

    @Override
    public JSONMap convert(UserAuthServerMapping userInformation)
    {
        JSONMap json = new SimpleJSONMap();

        if (userInformation.getUsername() != null)
            json.put(FIELD_USERNAME,userInformation.getUsername());

        if (userInformation.getEvoualaServerUrl() != null)
            json.put(FIELD_EVOUALA_SERVER_ID,userInformation.getEvoualaServerUrl());

        return json;
    }

}
