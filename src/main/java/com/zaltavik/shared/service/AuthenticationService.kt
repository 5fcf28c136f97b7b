/*
 * Callback-based authentication contract: sign in by token or by credentials, turn custom-auth
 * identifiers into a signed-in user, delete an account, and check whether a user is still
 * authenticated. Every parameter, including the callback, is nullable, so implementations must
 * cope with absent values and results arrive only through the callback.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.error.OndagoError

interface AuthenticationService {
    // parameters:
    //      -token: authentication token
    fun authenticate(token: String?, callback: AuthenticationServiceCallback?)

    // parameters:
    //      -usernameOrEmail: username or login (usually email address)
    //      -password
    fun authenticate(usernameOrEmail: String?, password: String?, callback: AuthenticationServiceCallback?)

    fun createFirebaseCustomTokenFromUserId(username: String?, userId: String?, accessToken: String?, refreshToken: String?, callback: AuthenticationServiceCallback?)

    fun deleteUserAccountWithUserId(userId: String?, callback: DeleteUserAccountListener?)

    fun isAuthenticated(user: AuthenticatedUser?, callback: AuthenticationVerificationCallback?)

    interface AuthenticationServiceCallback {
        fun handleSuccess (user: AuthenticatedUser?)
        fun handleFailure(error: OndagoError?)
    }

    interface DeleteUserAccountListener {
        fun handleSuccess()
        fun handleFailure(error: OndagoError?)
    }

    /**
     * A negative verdict arrives as handleSuccess(false), not as a failure; failure means no
     * verdict was reached.
     */
    interface AuthenticationVerificationCallback {
        fun handleSuccess (userAuthenticated : Boolean)
        fun handleFailure(error: OndagoError?)
    }
}
