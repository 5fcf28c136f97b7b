/*
 * Authenticates users against a specific named server. Sign-in, with either username and password
 * or a single token, goes through one Firebase function that receives the server name and returns
 * an authToken, which is then passed to the AuthenticationManager's custom-token sign-in.
 * Verification instead calls the server's own HTTPS endpoint directly through the NetworkManager.
 * Equality and hashing depend only on the server name, so two instances built for the same server
 * are interchangeable as map or set keys.
 */
package com.raldelio.ondagocommon.service.authentication;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

public class EvoualaAuthenticationService extends BaseOndagoAPIService implements AuthenticationService {

    private final AuthenticationManager authenticationManager;
    private final NetworkManager networkManager;
    /**
     * Used both as the host part of the verification URL and as a parameter of the sign-in
     * function. equals and hashCode handle a null value.
     */
    private final String evoualaServerName;

    public EvoualaAuthenticationService(AuthenticationManager authenticationManager, NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, ApplicationConfiguration applicationConfiguration, String evoualaServerName) {
        super(networkManager, environment, firebaseManager, asyncManager, applicationConfiguration);
        this.authenticationManager = authenticationManager;
        this.networkManager = networkManager;
        this.evoualaServerName = evoualaServerName;
    }

    @Override
    public void isAuthenticated(AuthenticatedUser authenticatedUser, final AuthenticationVerificationCallback callback) {
        // The name is inserted verbatim between the scheme and the fixed path, so it must be a
        // bare host, optionally with a port, with no scheme or trailing slash.
        String apiPath = "https://" + evoualaServerName + "/api/user/isauthenticated";
        networkManager.get(apiPath, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void handleSuccess(NetworkResponse response) {
                // The body must decode to a JSON map with a numeric status. Status 1 gives true,
                // and any other number, such as 0 or 2, gives false.
                int status = response.decodeJSONMap().getNumber("status").intValue();
                callback.handleSuccess(ObjectUtils.areValuesEqual(status, 1));
            }

            @Override
            public void handleFailure(OndagoError error, NetworkResponse response) {
                callback.handleFailure(error);
            }

            // Progress updates are ignored.
            @Override
            public void handleProgress(long bytesTransferred, long totalSize) {

            }
        });
    }

    @Override
    public void authenticate(String username, String password, final AuthenticationServiceCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("evoualaServerName", evoualaServerName);
        params.put("username", username);
        params.put("password", password);
        callFirebaseFunction("authenticateUserToEvoualaServer", params, new ReadCallback<JSON>() {
            @Override
            public void handleSuccess(JSON result) {
                if (result != null && result instanceof JSONMap) {
                    String authToken = ((JSONMap) result).getString("authToken");
                    if (authToken != null) {
                        authenticationManager.signInUsingCustomToken(authToken, new AuthenticationManager.AuthenticationSignInCallback() {
                            @Override
                            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                                callback.handleSuccess(authenticatedUser);
                            }

                            @Override
                            public void handleSignInFailed(OndagoError error) {
                                callback.handleFailure(error);
                            }
                        });
                    } else {
                        callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"));
                    }
                } else {
                    callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void authenticate(String token, final AuthenticationServiceCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("evoualaServerName", evoualaServerName);
        params.put("token", token);
        callFirebaseFunction("authenticateUserToEvoualaServer", params, new ReadCallback<JSON>() {
            @Override
            public void handleSuccess(JSON result) {
                if (result != null && result instanceof JSONMap) {
                    String authToken = ((JSONMap) result).getString("authToken");
                    if (authToken != null) {
                        authenticationManager.signInUsingCustomToken(authToken, new AuthenticationManager.AuthenticationSignInCallback() {
                            @Override
                            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                                callback.handleSuccess(authenticatedUser);
                            }

                            @Override
                            public void handleSignInFailed(OndagoError error) {
                                callback.handleFailure(error);
                            }
                        });
                    } else {
                        // The missing-token and missing-data cases both report code -1 and differ
                        // only in their message.
                        callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"));
                    }
                } else {
                    callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    @Override
    public void createFirebaseCustomTokenFromAuthToken(String username, String accessToken, String authToken, AuthenticationServiceCallback callback) {
        // not implemented
    }


    @Override
    public void deleteUserAccountWithUserId(String firebaseUid, AuthenticationManager.DeleteUserAccountListener callback) {
        // not implemented
    }




    // Overrides ---------------------------


    @Override
    public int hashCode() {
        // The hash depends only on evoualaServerName, matching equals. A null name hashes to 31 *
        // 1 + 0 = 31; otherwise the result is 31 plus the string's hash, computed in int
        // arithmetic that wraps on overflow.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((evoualaServerName == null) ? 0 : evoualaServerName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Instances are equal only when they are of exactly the same class and their server names
        // are both null or equal strings. Because the check uses getClass, a subclass instance
        // never equals an instance of this class.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EvoualaAuthenticationService other = (EvoualaAuthenticationService) obj;
        if (evoualaServerName == null) {
            if (other.evoualaServerName != null)
                return false;
        } else if (!evoualaServerName.equals(other.evoualaServerName))
            return false;
        return true;
    }

}
