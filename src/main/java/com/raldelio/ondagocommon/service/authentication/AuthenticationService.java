/*
 * Declares the asynchronous authentication contract. Every operation returns void and reports its
 * outcome later through a listener, which receives either a signed-in AuthenticatedUser, a yes/no
 * verification, or an OndagoError.
 */
package com.raldelio.ondagocommon.service.authentication;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;

public interface AuthenticationService {

    interface AuthenticationServiceCallback {
        void handleSuccess(AuthenticatedUser authenticatedUser);
        void handleFailure(OndagoError error);
    }

    /**
     * Used by isAuthenticated. handleSuccess carries the verdict itself, so a false result is a
     * normal success, not a failure.
     */
    interface AuthenticationVerificationCallback {
        void handleSuccess(boolean authenticated);
        void handleFailure(OndagoError error);
    }

    void isAuthenticated(AuthenticatedUser user, AuthenticationVerificationCallback callback);
    void authenticate(String username, String password, AuthenticationServiceCallback callback);
    void authenticate(String token, AuthenticationServiceCallback callback);
    void createFirebaseCustomTokenFromAuthToken(String username, String accessToken, String authToken, AuthenticationServiceCallback callback);
    void deleteUserAccountWithUserId(String userId, AuthenticationManager.DeleteUserAccountListener callback);
}
