/*
 * Keeps each user's push device tokens in one Firestore document at /userDeviceTokens/{userId}.
 * Register and unregister both read that document through loadUserDeviceToken and change the token
 * list in memory. They write the whole model back through saveUserDeviceToken only when the list
 * actually changed. A missing document is treated as a user with no tokens, so the first
 * registration creates it.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2DeviceTokenConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.DeviceToken;
import com.raldelio.ondagocommon.network.NetworkManager;

import java.util.ArrayList;

public class DeviceTokenService extends BaseOndagoAPIService {
    
    private final V2DeviceTokenConverter deviceTokenConverter = new V2DeviceTokenConverter();

    public DeviceTokenService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager,
                              ApplicationConfiguration applicationConfiguration) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
    }

    /**
     * Adding a token that is already in the list writes nothing and still reports success, so
     * repeated calls with the same token keep a single copy.
     */
    public void registerDeviceToken(String userId, final String deviceToken, final WriteCallback callback) {
        loadUserDeviceToken(userId, new ReadCallback<DeviceToken>() {
            @Override
            public void handleSuccess(DeviceToken data) {
                if (!data.getDeviceTokens().contains(deviceToken)) {
                    data.getDeviceTokens().add(deviceToken);
                    saveUserDeviceToken(data, callback);
                } else {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Removing a token that is not stored writes nothing and reports success. List.remove drops
     * only the first equal entry.
     */
    public void unregisterDeviceToken(String userId, final String deviceToken, final WriteCallback callback) {
        loadUserDeviceToken(userId, new ReadCallback<DeviceToken>() {
            @Override
            public void handleSuccess(DeviceToken data) {
                if (data.getDeviceTokens().contains(deviceToken)) {
                    data.getDeviceTokens().remove(deviceToken);
                    saveUserDeviceToken(data, callback);
                } else {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Always hands the callback a DeviceToken whose token list is non-null, so register and
     * unregister can call contains, add and remove without null checks. For example, an absent or
     * empty document yields a token with userId set and an empty list.
     */
    private void loadUserDeviceToken(String userId, final ReadCallback<DeviceToken> callback) {
        getDocumentFromFirestore("/userDeviceTokens/" + userId, new ReadCallback<JSONMap>() {
            @Override
            public void handleSuccess(JSONMap response) {
                if (response == null || response.isEmpty()) {
                    DeviceToken token = new DeviceToken();
                    token.setUserId(userId);
                    token.setDeviceTokens(new ArrayList<>());
                    
                    callback.handleSuccess(token);
                } else {
                    DeviceToken token = deviceTokenConverter.convert(response);
                    // The stored document may lack the tokens field. Replacing null with an empty
                    // mutable list keeps the callers' add and remove working.
                    if (token.getDeviceTokens() == null) {
                        token.setDeviceTokens(new ArrayList<>());
                    }
                    
                    callback.handleSuccess(token);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    private void saveUserDeviceToken(DeviceToken deviceToken, final WriteCallback callback) {
        // The document path comes from the model's userId, which loadUserDeviceToken either set
        // itself or read through the converter. The callback receives the outcome of the write.
        JSONMap map = deviceTokenConverter.convert(deviceToken);

        writeDocumentToFirestore("/userDeviceTokens/" + deviceToken.getUserId(), map, callback);
    }
}
