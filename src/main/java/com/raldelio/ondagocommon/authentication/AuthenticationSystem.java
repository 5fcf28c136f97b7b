/*
 * Platform authentication interface covering sign-in by several providers, sign-out, and profile,
 * email, password and account changes. Most operations are void and report results through
 * callbacks; the two booleans report Apple sign-in availability and use, and getAuthenticatedUser
 * returns the current user directly. Every sign-in method shares
 * AuthenticationSystemSignInCallback, so callers handle all providers through one success and one
 * failure path.
 */
package com.raldelio.ondagocommon.authentication;

import com.raldelio.ondagocommon.error.OndagoError;

public interface AuthenticationSystem {
    /**
     * Takes a username, whereas signInUsingUsernamePassword takes an email; both report through
     * the same sign-in callback.
     */
    void loginUsingUsernamePassword(String username, String password, AuthenticationSystemSignInCallback callback);
    void signInUsingGoogle(AuthenticationSystemSignInCallback callback);
    void signInUsingFacebook(AuthenticationSystemSignInCallback callback);
    void signInUsingApple(AuthenticationSystemSignInCallback callback);
    void signInUsingUsernamePassword(String email, String password, AuthenticationSystemSignInCallback callback);
    void signInUsingCustomToken(String customToken, AuthenticationSystemSignInCallback callback);
    void signInAsAnonymousUser(AuthenticationSystemSignInCallback callback);
    void signOut(AuthenticationSystemSignOutListener handler);
    boolean isSignInWithAppleAvailable();
    boolean isUserLoggedWithSignInWithApple();
    void loadUserLocalInfo();
    AuthenticatedUser getAuthenticatedUser();
    void updateUserClaims();
    void updateEvoualaServerNameForUser(AuthenticatedUser user, String serverName);
    void setAuthenticatedUserLoadedListener(AuthenticatedUserLoadedListener authenticatedUserLoadedListener);
    /**
     * Operations from here down report through listener types declared in AuthenticationManager
     * rather than in this interface.
     */
    void checkIfEmailExists(String email, AuthenticationManager.EmailExistsCallback callback);
    void updateUserProfil(String displayName, String photoUrl, AuthenticationManager.UpdateUserProfileListener updateUserProfileListener);
    void updateEmail(String email, AuthenticationManager.UpdateEmailListener updateEmailListener);
    void updatePassword(String password, AuthenticationManager.UpdatePasswordListener updatePasswordListener);
    void deleteUserAccount(AuthenticationManager.DeleteUserAccountListener deleteUserAccountListener);
    void reAuthenticateUser(String password, AuthenticationManager.ReAuthenticateUserListener reAuthenticateUserListener);
    void resetUserPassword(String email, AuthenticationManager.AuthenticationResetPasswordListener authenticationResetPasswordListener);

    /**
     * Success carries the signed-in user, failure an OndagoError.
     */
    interface AuthenticationSystemSignInCallback {
        void handleSignInSucceeded(AuthenticatedUser authenticatedUser);
        void handleSignInFailed(OndagoError error);
    }

    /**
     * Sign-out counterpart: success carries no data, failure an OndagoError.
     */
    interface AuthenticationSystemSignOutListener {
        void handleSignOutSucceeded();
        void handleSignOutFailed(OndagoError error);
    }

    interface AuthenticationSystemUpdatePasswordListener {
        void updateSucceeded();
        void updateFailed(OndagoError error);
    }

    interface AuthenticatedUserLoadedListener {
        void handleUserLoaded(AuthenticatedUser authenticatedUser);
    }
}
