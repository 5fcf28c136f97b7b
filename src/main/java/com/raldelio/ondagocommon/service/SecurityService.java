/*
 * Loads a security Role from the Firestore document /roles/{roleId} and hands it to a callback
 * after converting it with V2RoleConverter, using the document read helper of
 * BaseOndagoAPIService.
 */
package com.raldelio.ondagocommon.service;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.datasource.converter.V2.V2RoleConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.security.Role;
import com.raldelio.ondagocommon.network.NetworkManager;

public class SecurityService extends BaseOndagoAPIService{

    /**
     * A single converter instance serves every role this service loads.
     */
    private final V2RoleConverter roleConverter = new V2RoleConverter();

    public SecurityService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfig) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfig);
    }

    public void loadRole(String roleId, final ReadCallback<Role> callback) {
        // A null roleId and a missing document both end as a success with null, so callers cannot
        // tell them apart; only a Firestore failure reaches handleFailure, and it is forwarded
        // unchanged.
        if(roleId != null) {
            getDocumentFromFirestore("/roles/" + roleId, new ReadCallback<JSONMap>() {
                @Override
                public void handleSuccess(JSONMap document) {
                    if(document != null) {
                        Role role = roleConverter.convert(document);
                        callback.handleSuccess(role);
                    } else {
                        callback.handleSuccess(null);
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            callback.handleSuccess(null);
        }
    }
}
