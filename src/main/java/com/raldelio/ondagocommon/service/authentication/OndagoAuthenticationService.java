/*
 * Default service that relies entirely on the AuthenticationManager's own username and password
 * login, with no server calls of its own. Verification is a local check of the given user object.
 */
package com.raldelio.ondagocommon.service.authentication;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;

public class OndagoAuthenticationService implements AuthenticationService {

    private final AuthenticationManager authenticationManager;

    public OndagoAuthenticationService(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * Answers synchronously on the calling thread: a null or anonymous user gives false, and any
     * other user gives true. The callback is used without a null check, so it must not be null.
     */
    @Override
    public void isAuthenticated(AuthenticatedUser authenticatedUser, AuthenticationVerificationCallback callback) {
        callback.handleSuccess(authenticatedUser != null && !authenticatedUser.isAnonymous());
    }

    @Override
    public void authenticate(String username, String password, final AuthenticationServiceCallback callback) {
        authenticationManager.loginUsingUsernamePassword(username, password, new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                callback.handleSuccess(authenticatedUser);
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    /**
     * Token sign-in is not supported. The call throws at once and the callback is not invoked.
     */
    @Override
    public void authenticate(String token, AuthenticationServiceCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFirebaseCustomTokenFromAuthToken(String username, String accessToken, String authToken, AuthenticationServiceCallback callback) {
        // not implemented
    }

    @Override
    public void deleteUserAccountWithUserId(String firebaseUid, AuthenticationManager.DeleteUserAccountListener callback) {
        // not implemented
    }

}
