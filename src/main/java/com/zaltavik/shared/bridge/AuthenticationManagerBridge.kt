/*
 * Declares the platform side of authentication: the current user, sign-in with a custom token
 * whose outcome arrives through a callback, and an email update.
 */
package com.zaltavik.shared.bridge

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.error.OndagoError

interface AuthenticationManagerBridge {
    val authenticatedUser: AuthenticatedUser?

    fun signInUsingCustomToken(authToken: String?, callback: AuthenticationSystemSignInCallback)
    fun updateEmail(newEmail: String)

    /**
     * Sign-in ends in either a failure or a success call, and both accept a null argument.
     */
    interface AuthenticationSystemSignInCallback {
        fun handleSignInFailed(error: OndagoError?)

        fun handleSignInSucceeded(authenticatedUser: AuthenticatedUser?)
    }

    interface UpdateEmailListener {
        fun handleFailure(error: OndagoError)
        fun handleSuccess()
    }
}
