/*
 * Authenticates against an external custom-auth server by calling named Firebase functions with
 * the configured custom-auth service id, then signing in with the authToken those functions
 * return. Password sign-in and token creation follow the same path: build a parameter map, call
 * the function, require a JSONMap with a non-null authToken, and pass it to the
 * AuthenticationManager's custom-token sign-in. isAuthenticated chains a network-quality probe, a
 * token validation call and, when the token is not valid, a refresh call followed by a fresh
 * sign-in. Password sign-in, token creation and account deletion fail with missing_parameters when
 * the configuration has no service id.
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
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;

import java.util.HashMap;
import java.util.Map;

public class CustomAuthAuthenticationService extends BaseOndagoAPIService implements AuthenticationService {

    private final AuthenticationManager authenticationManager;
    private final ApplicationConfiguration appConfig;
    /**
     * Used directly by isAuthenticated for the network-quality probe; the same instance is also
     * handed to the superclass.
     */
    private final NetworkManager networkManager;

    public CustomAuthAuthenticationService(NetworkManager networkManager, Environment environment, FirebaseManager firebaseManager, AsyncManager asyncManager, AuthenticationManager authenticationManager, ApplicationConfiguration appConfig) {
        super(networkManager, environment, firebaseManager, asyncManager, appConfig);
        this.authenticationManager = authenticationManager;
        this.appConfig = appConfig;
        this.networkManager = networkManager;
    }

    @Override
    public void authenticate(String username, String password, final AuthenticationServiceCallback callback) {
        // The service id is read from the configuration at call time rather than cached. Without
        // one, no request is sent and the callback gets missing_parameters.
        String customAuthServiceId = appConfig.getCustomAuthServiceId();
        if (customAuthServiceId != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("serviceId", customAuthServiceId);
            params.put("username", username);
            params.put("password", password);
            // The reply must be a JSONMap holding an authToken. That token is passed to
            // signInUsingCustomToken, and the user or error that call produces is forwarded to the
            // caller unchanged.
            callFirebaseFunction("authenticateUserToCustomAuthServer", params, new ReadCallback<JSON>() {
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
                            // A map reply without an authToken key, or with a null value under it,
                            // is reported as an authentication failure with code -1.
                            callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"));
                        }
                    } else {
                        // Any reply that is not a JSONMap, including null, ends here with code -1
                        // and a different message.
                        callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"));
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    callback.handleFailure(error);
                }
            });
        } else {
            // This path uses a plain OndagoError code, unlike the authenticationFailed errors used
            // after a reply arrives.
            callback.handleFailure(new OndagoError("missing_parameters", null));
        }
    }

    /**
     * This service offers no token-only sign-in. The call throws immediately on the caller's
     * thread and the callback is never used, so callers must catch the exception or avoid this
     * overload.
     */
    @Override
    public void authenticate(String token, AuthenticationServiceCallback callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * Calls the same server function as the password sign-in but sends an access token and an auth
     * token instead of a password. The reply is handled identically.
     */
    @Override
    public void createFirebaseCustomTokenFromAuthToken(String username, String accessToken, String authToken, final AuthenticationServiceCallback callback) {
        String customAuthServiceId = appConfig.getCustomAuthServiceId();
        if (customAuthServiceId == null) {
            callback.handleFailure(new OndagoError("missing_parameters", null));
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("serviceId", customAuthServiceId);
            params.put("username", username);
            params.put("accessToken", accessToken);
            params.put("authToken", authToken);
            callFirebaseFunction("authenticateUserToCustomAuthServer", params, new ReadCallback<JSON>() {
                @Override
                public void handleSuccess(JSON result) {
                    if (result instanceof JSONMap) {
                        // This local authToken is the one read from the reply. It hides the
                        // parameter of the same name, which has already been sent in params.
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
    }

    /**
     * The reply body is ignored, so any successful function call counts as a deletion. The
     * callback is optional here: a null callback makes every outcome silent, including the
     * missing-service-id case.
     */
    @Override
    public void deleteUserAccountWithUserId(String firebaseUid, final AuthenticationManager.DeleteUserAccountListener callback) {
        String customAuthServiceId = appConfig.getCustomAuthServiceId();
        if (customAuthServiceId != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("serviceId", customAuthServiceId);
            // The Firebase uid is sent under the key userId.
            params.put("userId", firebaseUid);
            callFirebaseFunction("deleteUserAccountWithUserId", params, new ReadCallback<JSON>() {
                @Override
                public void handleSuccess(JSON result) {
                    if (callback != null) {
                        callback.handleSuccess();
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (callback != null) {
                        callback.handleFailure(error);
                    }
                }
            });
        } else if (callback != null) {
            callback.handleFailure(new OndagoError("missing_parameters", null));
        }
    }

    /**
     * Resolves to true, false or an error. No user, an anonymous user, or a user without a
     * custom-auth access token gives false without any network traffic. Otherwise the network is
     * probed first: with no connection the user counts as authenticated, and with one the access
     * token is validated and, if not valid, refreshed.
     */
    @Override
    public void isAuthenticated(final AuthenticatedUser authenticatedUser, final AuthenticationVerificationCallback callback) {
        // A null callback leaves nobody to receive the verdict, so the method does nothing at all.
        if (callback == null) {
            return;
        }
        if (authenticatedUser == null || authenticatedUser.isAnonymous()) {
            callback.handleSuccess(false);
        } else if (authenticatedUser == null) {
            callback.handleSuccess(false);
        } else {
            final String authToken = authenticatedUser.getCustomAuthAccessToken();
            if (authToken == null) {
                callback.handleSuccess(false);
            } else {
                // The probe uses the typical good-quality ping timeout. A NONE result returns true
                // without contacting the server, so being offline never by itself makes this check
                // report false.
                networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                    @Override
                    public void handleSuccess(NetworkManager.NetworkConnectionQuality result) {
                        if (NetworkManager.NetworkConnectionQuality.NONE.equals(result)) {
                            callback.handleSuccess(true);
                        } else {
                            // The service id and access token are captured here for reuse by the
                            // refresh call below.
                            final String serviceId = appConfig.getCustomAuthServiceId();
                            Map<String, Object> params = new HashMap<>();
                            params.put("serviceId", serviceId);
                            params.put("accessToken", authToken);
                            callFirebaseFunction("validateCustomAuthAccessToken", params, new ReadCallback<JSON>() {
                                @Override
                                public void handleSuccess(JSON result) {
                                    if (result instanceof JSONMap) {
                                        Boolean isValid = ((JSONMap) result).getBoolean("isValid");
                                        // Only an explicit true is accepted. A false value or a
                                        // missing isValid key both lead to a token refresh rather
                                        // than an immediate false.
                                        if (Boolean.TRUE.equals(isValid)) {
                                            callback.handleSuccess(isValid != null ? isValid : false);
                                        } else {
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("serviceId", serviceId);
                                            params.put("accessToken", authToken);
                                            // The refresh sends the stored refresh token together
                                            // with the stored custom-auth username and password.
                                            params.put("refreshToken", authenticatedUser.getCustomAuthRefreshToken());
                                            params.put("username", authenticatedUser.getCustomAuthUserName());
                                            params.put("password", authenticatedUser.getCustomAuthPassword());
                                            callFirebaseFunction("refreshAuthenticationToken", params, new ReadCallback<JSON>() {
                                                @Override
                                                public void handleSuccess(JSON result) {
                                                    // A reply that is not a map yields null here, and so
                                                    // the same missing-auth-token failure as a map
                                                    // without the key.
                                                    String authToken = result instanceof JSONMap ? ((JSONMap) result).getString("authToken") : null;
                                                    if (authToken != null) {
                                                        authenticationManager.signInUsingCustomToken(authToken, new AuthenticationManager.AuthenticationSignInCallback() {
                                                            @Override
                                                            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                                                                // Success reports only true. The newly signed-in
                                                                // user given to this handler is not forwarded, and
                                                                // this parameter hides the outer authenticatedUser.
                                                                callback.handleSuccess(true);
                                                            }

                                                            @Override
                                                            public void handleSignInFailed(OndagoError error) {
                                                                callback.handleFailure(error);
                                                            }
                                                        });
                                                    } else {
                                                        callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing auth token"));
                                                    }
                                                }

                                                @Override
                                                public void handleFailure(OndagoError error) {
                                                    callback.handleFailure(error);
                                                }
                                            });
                                        }
                                    } else {
                                        callback.handleFailure(OndagoErrors.authenticationFailed(-1, "missing data"));
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    // Errors without a detail are always forwarded as failures.
                                    // Only the two listed detail values become a positive verdict.
                                    if (error.getDetail() != null) {
                                        // these failure details still count as authenticated
                                        if (error.getDetail().equals("INTERNAL") || error.getDetail().equals("DEADLINE_EXCEEDED")) {
                                            callback.handleSuccess(true);
                                        } else {
                                            callback.handleFailure(error);
                                        }
                                    } else {
                                        callback.handleFailure(error);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // A failed network probe is forwarded as a failure, not treated like a
                        // NONE result.
                        callback.handleFailure(error);
                    }
                });
            }
        }
    }
}
