/*
 * Looks up a user's auth server mapping by calling the getUserAuthServerMapping Firebase function
 * with a single username parameter, then converts the reply with V2UserAuthServerMappingConverter
 * before passing it to the caller's callback.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2UserAuthServerMappingConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.user.UserAuthServerMapping;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.HashMap;
import java.util.Map;

public class UserService extends BaseOndagoAPIService {

    private final V2UserAuthServerMappingConverter userAuthServerMappingConverter = new V2UserAuthServerMappingConverter();

    public UserService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfig);
    }

    public void loadAuthServerMapping(String username, final ReadCallback<UserAuthServerMapping> callback) {
        Map<String, Object> params = new HashMap<>();
        // The username is put in the parameters even when it is null; no check is made before the
        // call.
        params.put("username", username);
        callFirebaseFunction("getUserAuthServerMapping", params, new ReadCallback<JSON>() {
            @Override
            public void handleSuccess(JSON json) {
                // Only a JSON map reply is converted; a null reply or any other JSON shape, such
                // as a list, is reported as a success with null. Failures of the function call are
                // forwarded unchanged.
                if(json != null && json instanceof JSONMap) {
                    JSONMap map = (JSONMap) json;
                    UserAuthServerMapping model = userAuthServerMappingConverter.convert(map);
                    callback.handleSuccess(model);
                } else {
                    callback.handleSuccess(null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }
}
